/*
 * Bridge to dalvik-dx 9.0.0_r3 (glue to the outside library, not a stand-in), written from this
 * project's callers. dx's member list parser, com.android.dx.cf.direct.MemberListParser, is
 * package-private, so this public class sits in its package and lets unnamed.FieldList and
 * unnamed.MethodMemberList extend it; they override dx's own humanName, humanAccessFlags,
 * getAttributeContext and set, and read getDefiner and getCount. The real parse runs: it reads
 * the count and each member, and calls the subclass for every one of them.
 */
package com.android.dx.cf.direct;

import com.android.dx.rop.cst.CstType;

public final class MemberListBridge {
    private MemberListBridge() {}

    /** dx's parser, open to subclasses outside its package. */
    public abstract static class MemberListParser extends com.android.dx.cf.direct.MemberListParser {
        public MemberListParser(DirectClassFile cf, CstType definer, int offset, AttributeFactory attributeFactory) {
            super(cf, definer, offset, attributeFactory);
        }
    }
}
