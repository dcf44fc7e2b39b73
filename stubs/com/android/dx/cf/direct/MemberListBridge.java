/*
 * Bridge to dalvik-dx 9.0.0_r3 (glue to the outside library, not a stand-in), written from this
 * project's callers. dx's member list parser, com.android.dx.cf.direct.MemberListParser, is
 * package-private, so this public class sits in its package and exposes it under the names that
 * unnamed.FieldList (MemberListParser) and unnamed.MethodMemberList (MemberList) use. The real
 * parse runs: it reads the count and each member, and calls the subclass for every one of them.
 */
package com.android.dx.cf.direct;

import com.android.dx.cf.iface.AttributeList;
import com.android.dx.cf.iface.Member;
import com.android.dx.rop.cst.CstNat;
import com.android.dx.rop.cst.CstType;

public final class MemberListBridge {
    private MemberListBridge() {}

    /** dx's parser under the names of unnamed.FieldList. */
    public abstract static class MemberListParser extends com.android.dx.cf.direct.MemberListParser {
        /** The class that defines the members (dx's getDefiner()). */
        protected final CstType kindName;

        public MemberListParser(DirectClassFile cf, CstType definer, int offset, AttributeFactory attributeFactory) {
            super(cf, definer, offset, attributeFactory);
            this.kindName = definer;
        }

        public abstract String getKindName();

        public abstract String describeAccessFlags(int flags);

        public abstract int getKind();

        public abstract Member addMember(int index, int accessFlags, CstNat nat, AttributeList attributes);

        @Override protected final String humanName() { return getKindName(); }

        @Override protected final String humanAccessFlags(int flags) { return describeAccessFlags(flags); }

        @Override protected final int getAttributeContext() { return getKind(); }

        @Override protected final Member set(int n, int accessFlags, CstNat nat, AttributeList attributes) {
            return addMember(n, accessFlags, nat, attributes);
        }
    }

    /** dx's parser under the names of unnamed.MethodMemberList. */
    public abstract static class MemberList extends com.android.dx.cf.direct.MemberListParser {
        /** The class that defines the members (dx's getDefiner()). */
        protected final CstType type;

        public MemberList(DirectClassFile cf, CstType definer, int offset, AttributeFactory attributeFactory) {
            super(cf, definer, offset, attributeFactory);
            this.type = definer;
        }

        /** The member count stored at the list's offset (dx's getCount()). */
        protected final int createList() { return getCount(); }

        public abstract String getTypeName();

        public abstract String accessFlagsToString(int flags);

        public abstract int getMemberKind();

        public abstract Member createMember(int index, int accessFlags, CstNat nat, AttributeList attributes);

        @Override protected final String humanName() { return getTypeName(); }

        @Override protected final String humanAccessFlags(int flags) { return accessFlagsToString(flags); }

        @Override protected final int getAttributeContext() { return getMemberKind(); }

        @Override protected final Member set(int n, int accessFlags, CstNat nat, AttributeList attributes) {
            return createMember(n, accessFlags, nat, attributes);
        }
    }
}
