/*
 * Abstract holder built from a registry that must also be a ViewModelStoreOwner, because create
 * casts it and hands its ViewModelStore to ViewModelHolderImpl; subclasses implement dump and
 * release.
 */
package app.viewmodel;

import androidx.lifecycle.ViewModelStoreOwner;
import androidx.lifecycle.o_2;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public abstract class ViewModelHolder {
    public static ViewModelHolder create(o_2 registry) {
        ViewModelStoreOwner owner = (ViewModelStoreOwner) registry;
        return new ViewModelHolderImpl(registry, owner.getViewModelStore());
    }

    public abstract void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args);


    public abstract void release();
}
