/*
 * Bridge to dalvik-dx 9.0.0_r3 (glue to the outside library, not a stand-in), written from this
 * project's callers. unnamed.AnnotationScanner reads annotool's options as Main.Arguments (fields
 * aclass, eTypes, printTypes) and Main.PrintType. The real Main$Arguments and Main$PrintType are
 * package-private, so this public class sits in their package and exposes them under their names.
 */
package com.android.dx.command.annotool;

import java.lang.annotation.ElementType;
import java.util.EnumSet;

public final class AnnotoolBridge {
    private AnnotoolBridge() {}

    public static final class Main {
        private Main() {}

        /** annotool's real Arguments, parsed from its command line ("--annotation=", "--element=", "--print=", files). */
        public static final class Arguments extends com.android.dx.command.annotool.Main.Arguments {
            /** The annotation's class name in slash form. */
            public final String aclass;
            /** The element kinds to look at. */
            public final EnumSet<ElementType> eTypes;
            /** What to do with a match. */
            public final EnumSet<PrintType> printTypes = EnumSet.noneOf(PrintType.class);

            /**
             * Unlike annotool's Arguments, which is built empty and filled by a later parse call,
             * this class parses in its constructor and turns a failure into
             * IllegalArgumentException.
             */
            public Arguments(String... argv) {
                try {
                    parse(argv);
                } catch (Exception e) { // annotool's InvalidArgumentException is private
                    throw new IllegalArgumentException(e.getMessage(), e);
                }
                aclass = super.aclass;
                eTypes = super.eTypes;
                for (com.android.dx.command.annotool.Main.PrintType type : super.printTypes) {
                    printTypes.add(PrintType.valueOf(type.name()));
                }
            }
        }

        /** annotool's PrintType, in its order. */
        public enum PrintType { CLASS, INNERCLASS, METHOD, PACKAGE }
    }
}
