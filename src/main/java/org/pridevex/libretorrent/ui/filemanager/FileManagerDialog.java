/*
 * Lets the user walk folders and pick a file, returned as a file Uri with RESULT_OK. showDir
 * rebuilds two parallel lists, File entries and display names, so a click position indexes both;
 * folders always appear, and files are filtered by the config's jkn list.
 */
package org.pridevex.libretorrent.ui.filemanager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import org.pridevex.libretorrent.R;
import org.pridevex.libretorrent.binding.ActivityFilemanagerDialogBinding;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A file chooser: walks folders from the config's start folder and lists the files with the
 * config's extensions; choosing one returns its Uri as the result's data.
 */
public class FileManagerDialog extends AppCompatActivity {
    /**
     * Display name of the parent-folder row, which showDir puts first whenever the folder has a
     * parent.
     */
    private static final String PARENT = "..";

    private ActivityFilemanagerDialogBinding binding;
    private FileManagerConfig config;
    private File curDir;
    /**
     * Same order and length as the adapter's names, so index i of one matches index i of the
     * other.
     */
    private final List<File> entries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = (FileManagerConfig) getIntent().getSerializableExtra("config");
        if (config == null) {
            // A missing config means no title, starting at external storage and listing every
            // file.
            config = new FileManagerConfig(null, null, 0);
        }
        if (config.title != null) {
            setTitle(config.title);
        }
        binding = DataBindingUtil.setContentView(this, R.layout.activity_filemanager_dialog);
        binding.fileList.setOnItemClickListener((parent, view, position, id) -> onEntryClick(position));
        showDir(config.path != null ? new File(config.path) : Environment.getExternalStorageDirectory());
    }

    private void onEntryClick(int position) {
        File file = entries.get(position);
        // The parent row is a directory too, so clicking it just goes up.
        if (file.isDirectory()) {
            showDir(file);
        } else {
            setResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            finish();
        }
    }

    private void showDir(File dir) {
        curDir = dir;
        entries.clear();
        List<String> names = new ArrayList<>();
        if (dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
            names.add(PARENT);
        }
        // Null when the folder cannot be read or is not a directory; then only the parent row
        // shows.
        File[] files = dir.listFiles();
        if (files != null) {
            // Folders first, then names case-insensitively: b/, A.torrent and c.TORRENT come out
            // in that order.
            Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory()
                    ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName()));
            for (File file : files) {
                // Folders skip the filter so the user can always go deeper; the separator suffix
                // marks them in the list.
                if (file.isDirectory() || isListed(file)) {
                    entries.add(file);
                    names.add(file.isDirectory() ? file.getName() + File.separator : file.getName());
                }
            }
        }
        binding.curFolder.setText(dir.getAbsolutePath());
        binding.fileList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    private boolean isListed(File file) {
        if (config.jkn == null) {
            return true;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Lowercase text after the last dot: Movie.Torrent gives torrent, a.tar.gz gives gz, and a
        // name without a dot gives an empty extension.
        String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        return config.jkn.contains(extension);
    }
}
