/*
 * Device part (Robolectric lacks it): ParcelFileDescriptor.detachFd, which hands the caller the
 * open file's descriptor number. Robolectric's own shadow keeps the file open behind it.
 */
package device;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ParcelFileDescriptorDetach extends ShadowParcelFileDescriptor {
    @Implementation
    protected int detachFd() {
        return getFd();
    }
}
