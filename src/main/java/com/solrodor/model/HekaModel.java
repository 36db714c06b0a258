/*
 * An ORMLite helper that creates every model table on first open and drops and recreates them all
 * on a version change. It hands out one DAO per class. SQL errors become unchecked exceptions, so
 * callers of the DAO getters need no try blocks. ModelManager creates and holds a shared instance.
 */
package com.solrodor.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The app's SQLite database, one table and one DAO per model class.
 */
public class HekaModel extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "heka.db";
    /**
     * Raising this runs onUpgrade on the next open, which deletes every stored row in every table.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * A model class missing from this list gets no table, and queries on its DAO fail at run time,
     * so a new table must be added here.
     */
    private static final Class<?>[] TABLES = {
            User.class, Attendance.class, Event.class, Theme.class, Device.class, StepsBlock.class,
            Ticket.class, TicketCode.class, PersonalStat.class, UserProfileFacade.class
    };

    public HekaModel(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                TableUtils.createTable(connectionSource, table);
            }
        } catch (SQLException e) {
            // Throwing aborts the open. SQLiteOpenHelper runs onCreate in a transaction, so tables
            // created before the failure are rolled back.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class<?> table : TABLES) {
                // With ignoreErrors set to true, the loop goes on past tables that do not exist.
                TableUtils.dropTable(connectionSource, table, true);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // All tables are dropped before any is recreated, so the new schema starts empty.
        onCreate(database, connectionSource);
    }

    /**
     * Wraps getDao's checked exception; getDao caches each DAO, so repeated getter calls return
     * the same object cheaply.
     */
    private <D extends Dao<T, ?>, T> D dao(Class<T> clazz) {
        try {
            return getDao(clazz);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public Dao<User, Integer> getUserDao() {
        return dao(User.class);
    }

    public Dao<Attendance, Integer> getAttendanceDao() {
        return dao(Attendance.class);
    }

    public Dao<Event, Integer> getEventDao() {
        return dao(Event.class);
    }

    public Dao<Theme, Integer> getThemeDao() {
        return dao(Theme.class);
    }

    public Dao<Device, Integer> getDeviceDao() {
        return dao(Device.class);
    }

    public Dao<StepsBlock, Integer> getStepsBlockDao() {
        return dao(StepsBlock.class);
    }

    public Dao<Ticket, Integer> getTicketDao() {
        return dao(Ticket.class);
    }

    public Dao<TicketCode, Integer> getTicketCodeDao() {
        return dao(TicketCode.class);
    }

    public Dao<PersonalStat, Integer> getPersonalStatDao() {
        return dao(PersonalStat.class);
    }

    public Dao<UserProfileFacade, Integer> getUserProfileDao() {
        return dao(UserProfileFacade.class);
    }
}
