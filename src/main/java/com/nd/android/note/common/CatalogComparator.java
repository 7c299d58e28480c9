/*
 * Orders CatalogInfo objects by catalog_order, then by name. Names whose first character lies in
 * the range isChinese tests sort after all other names. Chinese-locale collation orders names
 * within that group, and English-locale collation orders the rest.
 */
package com.nd.android.note.common;

import com.nd.android.note.entity.CatalogInfo;

import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.Comparator;
import java.util.Locale;

public class CatalogComparator implements Comparator<Object> {
    
    RuleBasedCollator collator_us = (RuleBasedCollator) Collator.getInstance(Locale.ENGLISH);
    RuleBasedCollator collator_cn = (RuleBasedCollator) Collator.getInstance(Locale.CHINESE);

    @Override
    public int compare(Object obj1, Object obj2) {
        // Starts at 1, which is kept when s1 falls in the isChinese range and s2 does not, so s1
        // goes after s2. Both names must be non-empty, since charAt(0) is read.
        int icompare = 1;
        if (((CatalogInfo) obj1).catalog_order == ((CatalogInfo) obj2).catalog_order) {
            String s1 = ((CatalogInfo) obj1).catalog_name;
            String s2 = ((CatalogInfo) obj2).catalog_name;
            
            if (isChinese(s1.charAt(0))) {//s1中文
                if (isChinese(s2.charAt(0))) {//s2中文
                    icompare = collator_cn.compare(((CatalogInfo) obj1).catalog_name,
                            ((CatalogInfo) obj2).catalog_name);
                }
            } else {//s1英文
                if (isChinese(s2.charAt(0))) {//s2中文
                    icompare = -1;
                } else {//s2英文
                    icompare = collator_us.compare(((CatalogInfo) obj1).catalog_name,
                            ((CatalogInfo) obj2).catalog_name);
                }
            }
        } else {
            // Equal orders never reach this line, so it gives only 1 or -1; for example, orders 3
            // and 5 give -1.
            icompare = ((CatalogInfo) obj1).catalog_order > ((CatalogInfo) obj2).catalog_order ? 1 : -1;
        }

        return icompare;
    }
    
    public boolean isChinese(char a) {
        int v = (int)a;
        return (v >= 19968 && v <= 171941);
    }

}
