/*
 * Binds a list of FileItem entries to rows of the given layout. Each row shows a folder or note
 * icon, the name, and a second line with the modification date and, for files, the size. Rows are
 * recycled through a ViewHolder stored as the view tag, so findViewById runs only when a row is
 * first inflated.
 */
package info.lantador.opdsviewer;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;

public class FilerAdapter extends ArrayAdapter {

    private LayoutInflater inflater;
    private List<FileItem> items;
    private int resId;

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param resource リソース
     * @param list リスト
     */
    public FilerAdapter(Context context, int resource, List<FileItem> list) {
        super(context, resource, list);
        this.items = list;
        this.resId = resource;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;

        FileItem item = items.get(position);

        // A fresh row is inflated without attaching to the parent, since the list view adds it
        // itself.
        if (convertView == null) {
            view = inflater.inflate(this.resId, parent, false);
            holder = new ViewHolder();
            holder.appInfoText1 = view.findViewById(R.id.list_row_text1);
            holder.appInfoText2 = view.findViewById(R.id.list_row_text2);
            holder.appInfoImage = view.findViewById(R.id.cell_image);
            view.setTag(holder);
        } else {
            // A recycled row already carries its holder from an earlier inflate.
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        if (item.isDirectory) {
            holder.appInfoImage.setImageResource(R.drawable.ic_folder);
        } else {
            holder.appInfoImage.setImageResource(R.drawable.ic_note);
        }
        holder.appInfoText1.setText(item.filename);

        String appendStr = "";
        // A lastModified of 0 leaves the date out.
        if(item.lastModified != 0) {
            appendStr += " " + new SimpleDateFormat("yyyy-MM-dd").format(item.lastModified);
        }
        if(item.isDirectory == false) {
            String unit = "KB";
            float size;
            if(item.size == 0) {
                size = 0;
            } else {
                // Sizes under 1 MiB show in KB and larger ones in MB, with one decimal: 1536 bytes
                // gives "1.5 KB" and 3145728 gives "3.0 MB".
                if(item.size < (1024*1024)) {
                    size = (float)item.size / 1024;
                } else {
                    size = (float)item.size / (1024*1024);
                    unit = "MB";
                }
            }
            // String.format uses the default locale, so the decimal separator may be a comma.
            appendStr += "   " + String.format("%.1f ", size) + unit;
        }
        holder.appInfoText2.setText(appendStr);

        // 文字色
        holder.appInfoText1.setTextColor(Color.DKGRAY);
        holder.appInfoText2.setTextColor(Color.DKGRAY);

        return view;
    }

    /**
     * ViewHolderクラス
     *
     */
    static class ViewHolder {
        ImageView appInfoImage;
        TextView appInfoText1;
        TextView appInfoText2;
    }
}
