/*
 * RecyclerView adapter that shows a list of EntryModel rows with a title, a description line, HTML
 * content in a WebView, and a thumbnail. A thumbnail comes from one of three places: an inline
 * data:image URI decoded on the spot, the shared BitmapCache, or a FetchImageTask that downloads
 * it, caches it and shows it only if the row still belongs to that URL. Row taps and long presses
 * go to onClicked and onLongClicked, which do nothing here.
 */
package info.lantador.opdsviewer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class EntryListAdapter extends RecyclerView.Adapter<EntryListAdapter.EntryModelViewHolder> {

    private static final String TAG = "opdsviewer";

    /**
     * The list is held as given, not copied. Changes to it show up once the adapter is notified.
     */
    private List<EntryModel> mRssFeedModels;

    public EntryListAdapter(List<EntryModel> rssFeedModels) {
        mRssFeedModels = rssFeedModels;
    }

    @Override
    public EntryModelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_rss_feed, parent, false);
        final EntryModelViewHolder holder = new EntryModelViewHolder(v);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, not when the holder is created, so
                // a recycled holder reports the entry it currently shows.
                int position = holder.getAdapterPosition();
                onClicked(holder.titleText, position);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = holder.getAdapterPosition();
                onLongClicked(holder.titleText, position);
                return true;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(EntryModelViewHolder holder, int position) {
        EntryModel rssFeedModel = mRssFeedModels.get(position);
        holder.titleText.setText(rssFeedModel.title);
        if (rssFeedModel.description != null) {
            holder.descriptionText.setText(rssFeedModel.description);
        } else {
            // With no description, the author names are joined with commas. For example, authors
            // "A" and "B" give "A,B". With no authors, the text is cleared so a recycled row does
            // not keep the old value.
            if (rssFeedModel.author != null && rssFeedModel.author.size() > 0) {
                String authorName = rssFeedModel.author.get(0).name;
                for (int i = 1; i < rssFeedModel.author.size(); i++) {
                    authorName += "," + rssFeedModel.author.get(i).name;
                }
                holder.descriptionText.setText(authorName);
            } else {
                holder.descriptionText.setText("");
            }
        }
        if (rssFeedModel.content != null && rssFeedModel.content.length() > 0) {
            holder.content.loadData(rssFeedModel.content, "text/html;charset=utf-8", "utf-8");
        } else {
            // Loading an empty page clears HTML left in the WebView by a previously bound entry.
            holder.content.loadData("", "text/html;charset=utf-8", "utf-8");
        }
        // The tag is set to the current thumbnail, even when null, before any fetch starts.
        // FetchImageTask compares it later, so an image that arrives late for an old entry is not
        // shown on this recycled row.
        holder.cell_image.setTag(rssFeedModel.thumbnail);
        if (rssFeedModel.thumbnail != null && rssFeedModel.thumbnail.length() > 0) {
            // For a data URI such as "data:image/png;base64,XXXX", everything after the first
            // comma is decoded as Base64. These images are not cached.
            if (rssFeedModel.thumbnail.startsWith("data:image")) {
                int pos = rssFeedModel.thumbnail.indexOf(",");
                String base64 = rssFeedModel.thumbnail.substring(pos + 1);
                byte[] btImage = Base64.decode(base64.getBytes(), Base64.DEFAULT);
                Bitmap bmp = BitmapFactory.decodeByteArray(btImage, 0, btImage.length);
                holder.cell_image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                holder.cell_image.setImageBitmap(bmp);
            } else {
                Bitmap bitmap = BitmapCache.getInstance().getBitmap(rssFeedModel.thumbnail);
                if (bitmap == null) {
                    // A cache miss starts a download and shows the placeholder until onPostExecute
                    // replaces it. A row bound again before the download finishes can start a
                    // second fetch for the same URL.
                    FetchImageTask fetchImageTask = new FetchImageTask(holder.cell_image, rssFeedModel.thumbnail);
                    fetchImageTask.execute();
                    holder.cell_image.setImageResource(R.drawable.ic_action_book);
                } else {
                    holder.cell_image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    holder.cell_image.setImageBitmap(bitmap);
                }
            }
        } else {
            holder.cell_image.setImageResource(R.drawable.ic_action_book);
        }
    }

    @Override
    public int getItemCount() {
        return mRssFeedModels.size();
    }

    public static class EntryModelViewHolder extends RecyclerView.ViewHolder {

        TextView titleText;
        TextView descriptionText;
        WebView content;
        ImageView cell_image;

        public EntryModelViewHolder(View view) {
            super(view);
            titleText = view.findViewById(R.id.titleText);
            descriptionText = view.findViewById(R.id.descriptionText);
            content = view.findViewById(R.id.content);
            cell_image = view.findViewById(R.id.cell_image);
        }
    }

    /**
     * Downloads one image URL in the background and hands the raw bytes to the main thread. The
     * bytes are decoded there, shown, and cached.
     */
    private class FetchImageTask extends AsyncTask<Void, Void, byte[]> {
        private ImageView mImageView;
        private String urlLink;

        public FetchImageTask(ImageView imageView, String link) {
            mImageView = imageView;
            urlLink = link;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected byte[] doInBackground(Void... arg0) {
            // An empty link or any IOException yields null, and onPostExecute then does nothing.
            if (TextUtils.isEmpty(urlLink)) {
                return null;
            }
            try {
                URL url = new URL(urlLink);
                URLConnection connection = url.openConnection();
                InputStream in = connection.getInputStream();
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    // The whole response body is read in 1024-byte chunks until read returns -1.
                    int read = in.read(buffer);
                    while (read >= 0) {
                        out.write(buffer, 0, read);
                        read = in.read(buffer);
                    }
                    return out.toByteArray();
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Error", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(byte[] result) {
            if (result != null) {
                //next lines are to decode the result using
                //BitmapFactory and then to set it inside the imageView

                Bitmap bmImage = BitmapFactory.decodeByteArray(result, 0, result.length);
                String urlRef = (String) mImageView.getTag();
                // The bitmap is set only if the view's tag still equals this task's URL, meaning
                // the view has not been rebound to another entry since the fetch began.
                if (urlRef != null && urlRef.equals(urlLink)) {
                    mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    mImageView.setImageBitmap(bmImage);
                }
                if (urlLink != null) {
                    // The bitmap is stored only if no bitmap is cached yet. putBitmap recycles any
                    // bitmap it replaces, and one already cached may be on screen. If decoding
                    // failed, bmImage is null and putBitmap ignores it.
                    synchronized (BitmapCache.getInstance()) {
                        if (BitmapCache.getInstance().getBitmap(urlLink) == null) {
                            BitmapCache.getInstance().putBitmap(urlLink, bmImage);
                        }
                    }
                }
            }
        }
    }

    /**
     * Click hooks with empty bodies. A subclass overrides them to react to a tap or a long press
     * on a row.
     */
    protected void onClicked(View v, int position) {

    }

    protected void onLongClicked(View v, int position) {

    }
}
