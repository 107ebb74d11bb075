// Stand-in for BentoBox's world.bentobox.bentobox.api.addons.Addon: an addon BentoBox loads.
package world.bentobox.bentobox.api.addons;

/** An addon, known by its name. */
public abstract class Addon {
    public abstract String getName();
}
