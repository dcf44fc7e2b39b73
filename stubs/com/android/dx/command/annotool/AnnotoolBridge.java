/*
 * Bridge to dalvik-dx 9.0.0_r3 (glue to the outside library, not a stand-in), written from this
 * project's callers. unnamed.AnnotationScanner reads annotool's options as Main.a (fields a, a_3, b)
 * and Main.c. The real Main$Arguments (aclass, eTypes, printTypes) and Main$PrintType are
 * package-private, so this public class sits in their package and exposes them under those names.
 */
package com.android.dx.command.annotool;

import java.lang.annotation.ElementType;
import java.util.EnumSet;

public final class AnnotoolBridge {
    private AnnotoolBridge() {}

    public static final class Main {
        private Main() {}

        /** annotool's real Arguments, parsed from its command line ("--annotation=", "--element=", "--print=", files). */
        public static final class a extends com.android.dx.command.annotool.Main.Arguments {
            /** The annotation's class name in slash form (aclass). */
            public final String a;
            /** The element kinds to look at (eTypes). */
            public final EnumSet<ElementType> a_3;
            /** What to do with a match (printTypes). */
            public final EnumSet<c> b = EnumSet.noneOf(c.class);

            public a(String... argv) {
                try {
                    parse(argv);
                } catch (Exception e) { // annotool's InvalidArgumentException is private
                    throw new IllegalArgumentException(e.getMessage(), e);
                }
                a = aclass;
                a_3 = eTypes;
                for (com.android.dx.command.annotool.Main.PrintType type : printTypes) {
                    b.add(c.valueOf(type.name()));
                }
            }
        }

        /** annotool's PrintType, in its order. */
        public enum c { CLASS, INNERCLASS, METHOD, PACKAGE }
    }
}
