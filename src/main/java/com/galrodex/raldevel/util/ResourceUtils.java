/*
 * Resolves resource ids by name at run time within the context's own package, so callers can reach
 * layouts, strings, views and other resources without compile-time R constants. Most methods call
 * Resources.getIdentifier, which returns 0 when no resource of that name and type exists. The two
 * styleable helpers instead read static fields of the app's generated R class by reflection, since
 * styleable arrays exist only as R fields.
 */
package com.galrodex.raldevel.util;

import android.content.Context;

import java.lang.reflect.Field;

/**
 * 通过资源名获取layout和control的Id
 */
public class ResourceUtils {
    public static int getLayoutId(Context context, String name) {
        // A 0 result, meaning no such layout, makes the caller's inflate fail.
        return context.getResources().getIdentifier(name, "layout",
                context.getPackageName());
    }

    public static int getStringId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string",
                context.getPackageName());
    }

    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable",
                context.getPackageName());
    }

    public static int getStyleId(Context context, String name) {
        return context.getResources().getIdentifier(name, "style",
                context.getPackageName());
    }

    public static Object getStyleableId(Context context, String name) {
        // The getIdentifier result is returned boxed as an Integer, unlike the reflective
        // styleable lookups below.
        return context.getResources().getIdentifier(name, "styleable",
                context.getPackageName());
    }

    public static int getAnimId(Context context, String name) {
        return context.getResources().getIdentifier(name, "anim",
                context.getPackageName());
    }

    public static int getId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id",
                context.getPackageName());
    }

    public static int getDimen(Context context, String name) {
        return context.getResources().getIdentifier(name, "dimen",
                context.getPackageName());
    }

    public static int getColorId(Context context, String name) {
        return context.getResources().getIdentifier(name, "color",
                context.getPackageName());
    }

    /*** 以下两个方法通过反射读取 R.styleable 中的值 */
    public static int getStyleable(Context context, String name) {
        // A name that isn't found gives null, and unboxing it throws NullPointerException; a field
        // that holds an array throws ClassCastException.
        return (Integer) getResourceId(context, name, "styleable");
    }

    public static int[] getStyleableArray(Context context, String name) {
        // A missing name returns null, not an empty array.
        return (int[]) getResourceId(context, name, "styleable");
    }

    /**
     * This searches the nested class named type inside the generated R class and returns the
     * static field value. That value is an Integer for one attribute index or an int[] for a
     * styleable array.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static Object getResourceId(Context context, String name,
            String type) {
        String packageName = context.getPackageName();
        // The R class is taken to sit under the context's package name; if Class.forName fails,
        // the catch returns null.
        String className = packageName + ".R";
        try {
            Class cls = Class.forName(className);
            // getClasses lists the public member classes of R, such as styleable, attr and id.
            Class[] childClasses = cls.getClasses();

            for (int i = 0; i < childClasses.length; i++) {
                if (childClasses[i].getSimpleName().equals(type)) {
                    Field[] fields = childClasses[i].getFields();
                    for (int j = 0; j < fields.length; j++) {
                        if (fields[j].getName().equals(name)) {
                            // The matched name is printed to standard output whether or not debug
                            // logging is on.
                            System.out.println(name);

                            // get(null) reads a static field, so no instance of R is needed.
                            return fields[j].get(null);
                        }
                    }
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
