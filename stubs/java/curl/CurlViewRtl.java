// Stand-in for CurlViewRtl of the page-curl package `curl`, which is in no registry: the CurlView
// stand-in for right-to-left books. Forward is a drag towards the right, and in view mode 2 the
// page index - 1 is on the right and index on the left.
package curl;

import android.content.Context;
import android.util.AttributeSet;

public class CurlViewRtl extends CurlView {

    public CurlViewRtl(Context context, AttributeSet attrs) {
        super(context, attrs);
        rightToLeft = true;
    }
}
