/*
 * An ORMLite row for a paired step tracker. It has plain getters and setters over its stored
 * columns and no logic of its own, so every rule on these values lives with the callers.
 */
package com.solrodor.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * The step tracker paired with the user. localId keys the row; id is the backend's, 0 until the
 * device was created there.
 */
@DatabaseTable
public class Device {

    /**
     * The database generates this key on create, so a device can be stored before the backend
     * gives it an id; the setters never change it.
     */
    @DatabaseField(generatedId = true)
    private int localId;

    /**
     * Not unique, since several rows can hold 0 at the same time.
     */
    @DatabaseField
    private int id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String address;

    @DatabaseField
    private Date createdAt;

    @DatabaseField
    private Date lastSync;

    /**
     * There is no range check, so any int is stored as set.
     */
    @DatabaseField
    private int batteryPercent;

    /**
     * It is set separately from batteryPercent, and nothing in the class keeps the two in step.
     */
    @DatabaseField
    private Date lastBatteryUpdate;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getLastSync() {
        return lastSync;
    }

    public void setLastSync(Date lastSync) {
        this.lastSync = lastSync;
    }

    public int getBatteryPercent() {
        return batteryPercent;
    }

    public void setBatteryPercent(int batteryPercent) {
        this.batteryPercent = batteryPercent;
    }

    public Date getLastBatteryUpdate() {
        return lastBatteryUpdate;
    }

    public void setLastBatteryUpdate(Date lastBatteryUpdate) {
        this.lastBatteryUpdate = lastBatteryUpdate;
    }
}
