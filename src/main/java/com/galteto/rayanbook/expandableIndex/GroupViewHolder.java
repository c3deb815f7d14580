/*
 * Holds a group header row of the expandable contents list. The row has a title text and an arrow
 * image that turns when the expandable-list library calls expand or collapse.
 */
package com.galteto.rayanbook.expandableIndex;

import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.galteto.rayanbook.R;
import com.galteto.rayanbook.helper.utils.func;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

public class GroupViewHolder extends com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder {

    public TextView titleText;
    public ImageView arrowImage;
    public GroupViewHolder(View itemView) {
        super(itemView);

        titleText = (TextView) itemView.findViewById(R.id.list_item_genre_name);
        arrowImage = (ImageView) itemView.findViewById(R.id.list_item_genre_arrow);
    }

    @Override
    public void expand() {
        rotateArrowExpand();
    }

    @Override
    public void collapse() {
        rotateArrowCollapse();
    }

    /**
     * Rotates from 360 to 180 degrees about the view centre over 300 ms, and setFillAfter keeps
     * the arrow at its end angle. rotateArrowCollapse runs the reverse, 180 back to 360, so the
     * pair switches the arrow between two orientations.
     */
    public final void rotateArrowExpand() {
        RotateAnimation rotate = new RotateAnimation(360, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(300);
        rotate.setFillAfter(true);
        arrowImage.setAnimation(rotate);
    }

    public final void rotateArrowCollapse() {
        RotateAnimation rotate = new RotateAnimation(180, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(300);
        rotate.setFillAfter(true);
        arrowImage.setAnimation(rotate);
    }

    /**
     * Only IndexGroup instances get their title set; for any other group the recycled view keeps
     * its old text.
     */
    public void setGroupTitle(ExpandableGroup group) {
        if (group instanceof IndexGroup) {
            titleText.setText(func.FarsiNum(group.getTitle()));
        }
    }
}
