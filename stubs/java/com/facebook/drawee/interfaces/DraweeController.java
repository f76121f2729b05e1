// Stand-in for Fresco's DraweeController: SimpleDraweeView attaches it to start loading into the
// view and detaches it when replaced (the stand-in's own calls, not Fresco's signatures).
package com.facebook.drawee.interfaces;

import android.widget.ImageView;

public interface DraweeController {

    void onAttach(ImageView view);

    void onDetach();
}
