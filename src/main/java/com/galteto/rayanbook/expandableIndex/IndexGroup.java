/*
 * Defines a titled group of IndexItem entries for the expandable-list library, adding nothing to
 * its base class except fixing the item type.
 */
package com.galteto.rayanbook.expandableIndex;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.List;

public class IndexGroup extends ExpandableGroup<IndexItem> {

    public IndexGroup(String title, List<IndexItem> items) {
        super(title, items);
    }
    
}
