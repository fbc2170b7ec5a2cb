package unnamed;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

/**
 * Base of the Glide models that are also their own signature. Identity, hash and disk cache key
 * all come from the string that subclasses build in buildCacheKey.
 */
public abstract class AbstractAnnotationDrawable implements Key {

    protected abstract String buildCacheKey();

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(buildCacheKey().getBytes(CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o != null && o.getClass() == getClass()
                && buildCacheKey().equals(((AbstractAnnotationDrawable) o).buildCacheKey());
    }

    @Override
    public int hashCode() {
        return buildCacheKey().hashCode();
    }
}
