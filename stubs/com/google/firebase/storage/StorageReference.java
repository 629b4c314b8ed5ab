/*
 * Stand-in for the Firebase Storage reference: a path under stubs/storage; its download URL is the
 * stand-in's HTTP address of that file, and the task fails when no such file exists.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class StorageReference {

    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(storage, path + "/" + pathString);
    }

    public Task<Uri> getDownloadUrl() {
        if (!new File(storage.root, path).isFile()) {
            return Tasks.forException(new FileNotFoundException("Object does not exist at location " + path));
        }
        try {
            return Tasks.forResult(new Uri.Builder().scheme("http").encodedAuthority(storage.authority()).path(path).build());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }
}
