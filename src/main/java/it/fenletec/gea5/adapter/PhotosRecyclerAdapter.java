/*
 * Shows a list of photo files as image buttons in a RecyclerView, each with a delete button. The
 * adapter keeps the List it was given, so add and the delete confirmation change that same list
 * and report it with notifyItemInserted or notifyItemRemoved. onBindViewHolder stores the File as
 * the tag of both buttons, which lets the two shared click listeners find their photo. Tapping the
 * image opens PhotoPreviewActivity with the path in the "filepath" extra, and deleting asks for
 * confirmation first. In read-only mode the delete button is hidden.
 */
package it.fenletec.gea5.adapter;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.camera.PhotoPreviewActivity;

import java.io.File;
import java.util.List;

public class PhotosRecyclerAdapter extends RecyclerView.Adapter<PhotosRecyclerAdapter.ViewHolder> {

    private List<File> photos;
    private boolean readOnly;

    public PhotosRecyclerAdapter(List<File> photos, boolean readOnly) {
        this.photos = photos;
        this.readOnly = readOnly;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.photos_list_item, parent, false);

        return new ViewHolder((ViewGroup) view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        File file = photos.get(position);

        holder.deleteButton.setTag(file);
        holder.photoButton.setTag(file);

        // The whole file is decoded on each bind; a file BitmapFactory cannot decode yields null
        // and an empty button.
        holder.photoButton.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));

        if(this.readOnly == true){
            holder.deleteButton.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    public void add(File photo){
        photos.add(photo);
        // The photo is appended, so its position is the last index.
        notifyItemInserted(photos.size()-1);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private ImageButton deleteButton;
        private ImageButton photoButton;

        private ViewHolder(ViewGroup container) {
            super(container);
            deleteButton = container.findViewById(R.id.editButton);
            photoButton = container.findViewById(R.id.photoButton);

            // The listeners are adapter fields set when the adapter is built, so they exist before
            // any holder is created.
            deleteButton.setOnClickListener(deleteButtonClickListener);
            photoButton.setOnClickListener(photoButtonClickListener);
        }
    }
    private View.OnClickListener deleteButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final File photo = (File) v.getTag();

            new AlertDialog.Builder(v.getContext())
                    .setTitle(android.R.string.dialog_alert_title)
                    .setMessage(R.string.std_alert_delete_photo_message)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        // The index is read before removal because notifyItemRemoved needs the
                        // position the photo had; the file on disk is deleted as well as its list
                        // entry.
                        int position = photos.indexOf(photo);
                        photo.delete();
                        photos.remove(photo);
                        notifyItemRemoved(position);

                        dialog.dismiss();
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                        dialog.dismiss();
                    })
                    .show();
        }
    };
    private View.OnClickListener photoButtonClickListener = v -> {
        final File photo = (File) v.getTag();

        Intent intent = new Intent(v.getContext(), PhotoPreviewActivity.class);
        // The preview screen receives only the file path, under the "filepath" key.
        intent.putExtra("filepath", photo.getPath());
        v.getContext().startActivity(intent);

    };
}
