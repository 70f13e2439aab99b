package unnamed;

/**
 * The enemy that an enemy effect of type 13 pushes down.
 */
public final class Targeting
{
    static int target;
}
