// Replaces io.bloco.faker.components.Number (io.bloco:faker), which no registry here serves: random numbers.
package io.bloco.faker.components;

import java.util.concurrent.ThreadLocalRandom;

public class Number {
    /** A random whole number from min to max, both included. */
    public int positive(int min, int max) {
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }
}
