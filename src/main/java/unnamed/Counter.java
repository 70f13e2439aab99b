/*
 * Holds one shared static count that starts at zero when the class loads.
 */
package unnamed;

public final class Counter
{
    static int count;
    
    static {
        Counter.count = 0;
    }
}
