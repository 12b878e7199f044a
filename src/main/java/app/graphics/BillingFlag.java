/*
 * One static flag shared by every subclass and instance; instances carry no state of their own.
 */
package app.graphics;

/**
 * Common superclass of Renderable, Model3D and ModelLoader. billingEnabled stays true until
 * Painter.connect finds no usable store and turns billing off.
 */
public abstract class BillingFlag {
    public static boolean billingEnabled = true;
}
