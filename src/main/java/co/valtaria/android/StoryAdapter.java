package co.valtaria.android;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page a post, from the index-aligned lists that LiveFeedActivity builds: the photo from the
 * server's storage, heading, description, poster's name (tagged with the poster's uid) and the like
 * control. A flag of true means this user has not liked the post yet.
 */
public class StoryAdapter extends PagerAdapter {

    private final Context context;
    private final ArrayList<String> titles, likes, desps, names, images, fbUIDs;
    private final ArrayList<Boolean> flags;

    public StoryAdapter(Context context, ArrayList<String> titles, ArrayList<String> likes,
                        ArrayList<String> desps, ArrayList<String> names, ArrayList<String> images,
                        ArrayList<Boolean> flags, ArrayList<String> fbUIDs) {
        this.context = context;
        this.titles = titles;
        this.likes = likes;
        this.desps = desps;
        this.names = names;
        this.images = images;
        this.flags = flags;
        this.fbUIDs = fbUIDs;
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {
        View page = LayoutInflater.from(context).inflate(R.layout.story_page, container, false);
        ((TextView) page.findViewById(R.id.title)).setText(titles.get(position));
        ((TextView) page.findViewById(R.id.desp)).setText(desps.get(position));
        TextView name = page.findViewById(R.id.name);
        name.setText(names.get(position));
        name.setTag(fbUIDs.get(position));
        Ion.with((ImageView) page.findViewById(R.id.photo))
                .load(context.getString(R.string.ip_address) + "/storage/" + images.get(position));
        final Button like = page.findViewById(R.id.like);
        showLikes(like, position);
        like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A post takes one like from each user.
                if (flags.get(position)) {
                    sendLike(images.get(position));
                    flags.set(position, false);
                    likes.set(position, String.valueOf(Integer.parseInt(likes.get(position)) + 1));
                    showLikes(like, position);
                }
            }
        });
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    private void showLikes(Button like, int position) {
        like.setText(likes.get(position) + " Likes");
        like.setSelected(!flags.get(position));
    }

    /** Emits "like" with this user's uid and the photo's URL. */
    private void sendLike(String url) {
        JSONObject params = new JSONObject();
        try {
            params.put("uid", context.getSharedPreferences("profileDetails", Context.MODE_PRIVATE)
                    .getString(WelcomeActivity.id, ""));
            params.put("url", url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ServerEvent.send(context, "like", params);
    }
}
