/*
 * Holds the inputs for drawing one annotation appearance (the annotation, a copy of its bounding
 * box, a Context and the appearance type) and derives from them the cache key that its
 * AbstractAnnotationDrawable base asks for through buildCacheKey.
 */
package unnamed;

import android.content.Context;
import android.graphics.RectF;

import com.bririzo.core.annotation.CPDFAnnotation;

public class AnnotationAppearanceTask extends AbstractAnnotationDrawable {

    private CPDFAnnotation annotation;
    private RectF bounds = new RectF();
    private Context context;
    private CPDFAnnotation.AppearanceType appearanceType = CPDFAnnotation.AppearanceType.Normal;

    public AnnotationAppearanceTask(Context context, CPDFAnnotation annotation,
                                    RectF boundingBox, CPDFAnnotation.AppearanceType appearanceType) {
        this.annotation = annotation;
        // Copied, so the caller's RectF can change afterwards without changing this task's key.
        bounds.set(boundingBox);
        this.context = context;
        this.appearanceType = appearanceType;
    }

    public CPDFAnnotation getAnnotation() {
        return annotation;
    }

    public RectF getBounds() {
        return bounds;
    }

    public Context getContext() {
        return context;
    }

    public CPDFAnnotation.AppearanceType getAppearanceType() {
        return appearanceType;
    }

    @Override
    protected String buildCacheKey() {
        // For example hash 12345, Normal and box (0, 0, 100, 50) give
        // "12345-Normal-0.000000-0.000000-100.000000-50.000000"; a null annotation contributes 0.
        String key = String.format("%d-%s-%f-%f-%f-%f",
                annotation == null ? 0 : annotation.hashCode(),
                appearanceType == null ? "null" : appearanceType.name(),
                bounds.left,
                bounds.top,
                bounds.right,
                bounds.bottom);
        return key;
    }

}
