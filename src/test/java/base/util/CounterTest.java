/*
 * Checks that Counter and LongCounter add to and overwrite their value; LongCounter starts above
 * the int range and keeps its exact sum.
 */
package base.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CounterTest {
    @Test
    public void countersAddAndSet() {
        Counter c = new Counter(5);
        c.add(3);
        assertEquals(8, c.get());
        c.set(2);
        c.add(-1);
        assertEquals(1, c.get());
        LongCounter l = new LongCounter(5000000000L);
        l.add(2);
        assertEquals(5000000002L, l.get());
        l.set(7);
        assertEquals(7L, l.get());
    }
}
