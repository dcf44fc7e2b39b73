/*
 * Parses a class file's field table: the base parser walks each member entry, and this subclass
 * supplies field-specific naming, flag text and attribute context, then stores each field it
 * builds.
 */
package unnamed;

import com.android.dx.cf.direct.AttributeFactory;
import com.android.dx.cf.direct.DirectClassFile;
import com.android.dx.cf.direct.MemberListBridge.MemberListParser;
import com.android.dx.cf.iface.AttributeList;
import com.android.dx.cf.iface.Member;
import com.android.dx.cf.iface.StdField;
import com.android.dx.cf.iface.StdFieldList;
import com.android.dx.rop.code.AccessFlags;
import com.android.dx.rop.cst.CstNat;
import com.android.dx.rop.cst.CstType;

/**
 * Collects parsed fields into a list sized by the count the parser reads at offset.
 */
public final class FieldList extends MemberListParser {
  
  public final StdFieldList fieldList;
  
  public FieldList(DirectClassFile cf, CstType thisClass, int offset, AttributeFactory attributeFactory) {
    super(cf, thisClass, offset, attributeFactory);
    // Sizing the list from the parser's count gives every index later passed to set a slot to
    // fill.
    this.fieldList = new StdFieldList(getCount());
  }
  
  @Override
  public String humanName() {
    return "field";
  }
  
  @Override
  public String humanAccessFlags(int flags) {
    return AccessFlags.fieldString(flags);
  }
  
  @Override
  public int getAttributeContext() {
    // Makes the attribute factory parse each member's attributes in field context.
    return AttributeFactory.CTX_FIELD;
  }
  
  @Override
  public Member set(int index, int accessFlags, CstNat nat, AttributeList attributeList) {
    // getDefiner is the class given to the constructor; the same StdField object is both stored at
    // index and returned.
    StdField stdField = new StdField(getDefiner(), accessFlags, nat, attributeList);
    this.fieldList.set(index, stdField);
    return stdField;
  }
}
