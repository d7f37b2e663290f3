/*
 * Lets the user start a task from a pasted or prefilled link. onCreateView fills the field from
 * url, which setUrl must supply before the view is created. The download button sorts the trimmed
 * text by its prefix into a torrent add, a file download or an error toast.
 */
package com.calmeto.main.view;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.common.unit.TorrentTaskLauncher;
import com.syrenor.process.UrlUtils;
import com.syrenor.spn.download.DownloadHelper;
import com.syrenor.spn.download.ui.DownloadParam;

import free.speedvpn.video.downloader.R;

/**
 * A new task from a link: an http(s) link starts a download of that file, a magnet link adds a
 * torrent. The link field starts with the url given by setUrl (the clipboard's link, if any).
 */
public class NewTaskDialog extends DialogFragment {

    private String url;

    public void setUrl(String url) {
        this.url = url;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_new_task, container, false);
        EditText urlEdit = root.findViewById(R.id.new_task_url);
        if (!TextUtils.isEmpty(url)) {
            urlEdit.setText(url);
        }
        root.findViewById(R.id.new_task_cancel).setOnClickListener(v -> dismiss());
        root.findViewById(R.id.new_task_download).setOnClickListener(v -> {
            // Trimmed so pasted spaces or a trailing newline do not defeat the prefix checks,
            // which are case-sensitive.
            String link = urlEdit.getText().toString().trim();
            if (link.startsWith("magnet:?")) {
                TorrentTaskLauncher.addTorrent(requireActivity(), Uri.parse(link), "seed");
                dismiss();
            } else if (link.startsWith("http://") || link.startsWith("https://")) {
                // The file name is guessed from the link alone, and the caller tag marks where the
                // task came from.
                DownloadParam param = new DownloadParam()
                        .setUrl(link)
                        .setFileName(UrlUtils.guessFileName(link, null, null))
                        .setCaller("newTask");
                DownloadHelper.INSTANCE.startTask(requireContext(), param);
                dismiss();
            } else {
                // The dialog stays open so the user can correct the link.
                Toast.makeText(requireContext(), R.string.new_task_invalid_link, Toast.LENGTH_SHORT).show();
            }
        });
        return root;
    }
}
