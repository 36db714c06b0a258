// Replaces io.bloco.faker.Faker (io.bloco:faker), which no registry here serves: a small working replacement holding
// only the number component the app uses.
package io.bloco.faker;

import io.bloco.faker.components.Number;

public class Faker {
    public final Number number = new Number();
}
