package com.obnezo.app;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.obnezo.app.util.CircleTransform;
import com.squareup.picasso.Picasso;

/**
 * The big round avatar on top of a screen: the ImageView R.id.avatar inside the clickable block
 * R.id.top_avatar_layout of the given root.
 */
public class TopAvatarHandler {
    private static final String TAG = "app_TopAvatarHandler";

    private final ImageView avatarView;

    /**
     * @param root a view holding the top avatar block
     */
    public TopAvatarHandler(View root) {
        avatarView = root.findViewById(R.id.avatar);
    }

    /**
     * Shows the image circle-cropped, or the placeholder while it loads, when it fails and when
     * avatar is null.
     */
    public void setAvatar(Context context, Uri avatar) {
        if (avatarView == null) {
            return;
        }
        Picasso picasso = Picasso.with(context);
        picasso.cancelRequest(avatarView);
        if (avatar == null) {
            avatarView.setImageResource(R.drawable.avatar_placeholder);
            return;
        }
        picasso.load(avatar)
                .placeholder(R.drawable.avatar_placeholder)
                .error(R.drawable.avatar_placeholder)
                .resizeDimen(R.dimen.avatar_big_width, R.dimen.avatar_big_height)
                .centerCrop()
                .transform(new CircleTransform())
                .into(avatarView);
    }
}
