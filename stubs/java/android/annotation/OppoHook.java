/* Stand-in for the vendor framework's annotation that marks its changes. */
package android.annotation;

public @interface OppoHook {
    OppoHookType level();

    String note() default "";

    OppoRomType property();

    enum OppoHookType { NEW_CLASS }

    enum OppoRomType { ROM }
}
