/*
 * Filters parsed class files by one annotation type, options.aclass, and only for the element
 * kinds listed in options.eTypes. scanType handles class-level annotations and scanPackage handles
 * package-level ones. For each match, every requested print type either prints a dotted name or
 * stores a slash-separated name in classNames or packageNames. isInsideMatched later checks
 * classNames to decide whether a nested class sits inside a matched outer class.
 */
package unnamed;

import com.android.dx.cf.attrib.BaseAnnotations;
import com.android.dx.cf.direct.DirectClassFile;
import com.android.dx.command.annotool.AnnotoolBridge.Main;
import com.android.dx.rop.annotation.Annotation;

import java.lang.annotation.ElementType;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Collects or prints the classes and packages that carry a matching annotation. Every entry in
 * options.printTypes is applied in turn, so one match can trigger several actions.
 */
public class AnnotationScanner {
    public final Main.Arguments options;
    /**
     * Holds slash-form class names, filled only when INNERCLASS is requested, because
     * isInsideMatched looks names up in that form.
     */
    public HashSet<String> classNames = new HashSet<String>();
    public HashSet<String> packageNames = new HashSet<String>();

    public AnnotationScanner(Main.Arguments options) {
        this.options = options;
    }

    // Walks the enclosing class names ("Outer$Inner" -> "Outer") looking for a recorded class.
    public static boolean isInsideMatched(AnnotationScanner annotationScanner, String className) {
        boolean matched = false;
        // For "a/B$C$D" this tries "a/B$C", then "a/B". A name with no '$', or with '$' only at
        // index 0, returns false without a lookup.
        int index = className.lastIndexOf('$');
        while (index > 0) {
            className = className.substring(0, index);
            if (annotationScanner.classNames.contains(className)) {
                matched = true;
                break;
            }
            index = className.lastIndexOf('$');
        }
        return matched;
    }

    public static void scanPackage(AnnotationScanner annotationScanner, DirectClassFile classFile, BaseAnnotations baseAnnotations) {
        if (annotationScanner.options.eTypes.contains(ElementType.PACKAGE)) {
            String className = classFile.getThisClass().getClassType().getClassName();
            int index = className.lastIndexOf('/');
            // "a/b/C" gives "a/b". A class with no '/' gets the empty package name.
            String packageName = index == -1 ? "" : className.substring(0, index);
            for (Annotation annotation : baseAnnotations.getAnnotations().getAnnotations()) {
                // Plain equality on the internal class name, so options.aclass must use the same
                // slash form.
                if (annotationScanner.options.aclass.equals(annotation.getType().getClassType().getClassName())) {
                    // If a package carries several matching annotations, these actions repeat once
                    // per annotation: PACKAGE prints again, and the set keeps a single copy.
                    Iterator it = annotationScanner.options.printTypes.iterator();
                    while (it.hasNext()) {
                        // CLASS, INNERCLASS and METHOD record the package in slash form. PACKAGE
                        // prints it in dotted form.
                        switch ((Main.PrintType) it.next()) {
                            case CLASS:
                            case INNERCLASS:
                            case METHOD:
                                annotationScanner.packageNames.add(packageName);
                                break;
                            case PACKAGE:
                                System.out.println(packageName.replace('/', '.'));
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    public static void scanType(AnnotationScanner annotationScanner, DirectClassFile classFile, BaseAnnotations baseAnnotations) {
        if (annotationScanner.options.eTypes.contains(ElementType.TYPE)) {
            for (Annotation annotation : baseAnnotations.getAnnotations().getAnnotations()) {
                String className = annotation.getType().getClassType().getClassName();
                // recordClass runs once per matching annotation, so a repeated annotation prints
                // the class name again.
                if (annotationScanner.options.aclass.equals(className)) {
                    annotationScanner.recordClass(classFile);
                }
            }
        }
    }

    /**
     * Applies every requested print type to one matched class. Types other than CLASS and
     * INNERCLASS change nothing here.
     */
    public final void recordClass(DirectClassFile classFile) {
        Iterator it = this.options.printTypes.iterator();
        while (it.hasNext()) {
            // CLASS prints the dotted name. INNERCLASS stores the slash form, which is the form
            // isInsideMatched looks up.
            switch ((Main.PrintType) it.next()) {
                case CLASS:
                    System.out.println(classFile.getThisClass().getClassType().getClassName().replace('/', '.'));
                    break;
                case INNERCLASS:
                    this.classNames.add(classFile.getThisClass().getClassType().getClassName());
                    break;
                default:
                    break;
            }
        }
    }
}
