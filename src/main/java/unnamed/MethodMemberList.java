/*
 * Supplies the method-specific parts of the dx member list parser: the human-readable name,
 * access-flag formatting and attribute context. Its set callback turns each parsed entry into a
 * StdMethod and stores it at its index. The results are exposed through the public methods list
 * rather than kept by the parser.
 */
package unnamed;

import com.android.dx.cf.direct.AttributeFactory;
import com.android.dx.cf.direct.DirectClassFile;
import com.android.dx.cf.direct.MemberListBridge.MemberListParser;
import com.android.dx.cf.iface.AttributeList;
import com.android.dx.cf.iface.Member;
import com.android.dx.cf.iface.StdMethod;
import com.android.dx.cf.iface.StdMethodList;
import com.android.dx.rop.code.AccessFlags;
import com.android.dx.rop.cst.CstNat;
import com.android.dx.rop.cst.CstType;

/**
 * Direct access to a parsed methods list.
 */
public final class MethodMemberList extends MemberListParser {

    public final StdMethodList methods;
    /**
     * constructs an instance.
     *
     * @param cf    {@code non-null;} the file that this instance is part of
     * @param clazz {@code non-null;} the type for the class being read
     * @param offset offset into the file where the list starts
     * @param attributeFactory {@code non-null;} attribute factory to use
     */
    public MethodMemberList(DirectClassFile cf, CstType clazz,
                            int offset, AttributeFactory attributeFactory) {
        super(cf, clazz, offset, attributeFactory);
        // Sized from the count the parser reports once the superclass constructor has returned;
        // set then fills each slot by index.
        methods = new StdMethodList(getCount());
    }

    /** {@inheritDoc} */
    @Override
    public String humanName() {
        return "method";
    }

    /** {@inheritDoc} */
    @Override
    public String humanAccessFlags(int flags) {
        return AccessFlags.methodString(flags);
    }

    /** {@inheritDoc} */
    @Override
    public int getAttributeContext() {
        return AttributeFactory.CTX_METHOD;
    }

    /** {@inheritDoc} */
    @Override
    public Member set(int index, int accessFlags, CstNat nat, AttributeList attr) {
        // The defining class comes from the parser, so every method in the list shares it.
        StdMethod method = new StdMethod(getDefiner(), accessFlags, nat, attr);
        methods.set(index, method);
        return method;
    }

}
