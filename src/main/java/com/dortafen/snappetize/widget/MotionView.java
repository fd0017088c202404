/*
 * Keeps an ordered list of entities, draws them in that order and routes every touch through one
 * GestureDetector. A press picks the entity under the finger and makes it selectedEntity. Scrolls
 * then move that entity's layer, and double taps report it, both through the optional callback.
 * Callers add and remove entities with addEntityAndPosition and deletedSelectedEntity, and
 * getThumbnailImage renders the same entities off screen.
 */
package com.dortafen.snappetize.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dortafen.snappetize.widget.entity.MotionEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * View that draws stickers (entities) over the photo. A touch selects the topmost entity under
 * it, a drag moves the selected one and a double tap reports it.
 */
public class MotionView extends View {

    public interface MotionViewCallback {
        void onEntitySelected(@Nullable MotionEntity entity);

        void onEntityDoubleTap(@NonNull MotionEntity entity);

        void onEntityMoved(@NonNull MotionEntity entity);
    }

    /**
     * List order is drawing order: later entities are drawn over earlier ones, and hit testing
     * walks from the end to match.
     */
    private final List<MotionEntity> entities = new ArrayList<>();
    @Nullable
    private MotionEntity selectedEntity;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private MotionViewCallback motionViewCallback;
    private GestureDetector gestureDetector;

    public MotionView(Context context) {
        super(context);
        init(context);
    }

    public MotionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MotionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // An empty spot selects null, which clears the selection. Returning true claims
                // the gesture, so the detector keeps sending scroll and double-tap events.
                selectEntity(findEntityAt(e.getX(), e.getY()));
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (selectedEntity != null && getWidth() > 0 && getHeight() > 0) {
                    // distanceX and distanceY are the previous position minus the current one, so
                    // they are negated. Dividing by the view size gives a fraction: a 54 px drag
                    // to the right on a 1080 px wide view passes 0.05 to postTranslate.
                    selectedEntity.getLayer().postTranslate(-distanceX / getWidth(), -distanceY / getHeight());
                    invalidate();
                    if (motionViewCallback != null) {
                        motionViewCallback.onEntityMoved(selectedEntity);
                    }
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (selectedEntity != null && motionViewCallback != null) {
                    motionViewCallback.onEntityDoubleTap(selectedEntity);
                }
                return true;
            }
        });
    }

    public void setMotionViewCallback(MotionViewCallback motionViewCallback) {
        this.motionViewCallback = motionViewCallback;
    }

    /**
     * Returns the live list, not a copy, so changes made through it are not redrawn until
     * something invalidates the view.
     */
    public List<MotionEntity> getEntities() {
        return entities;
    }

    public void addEntityAndPosition(MotionEntity entity) {
        // A new entity is centred, appended on top of the others and made the selection.
        entity.moveToCanvasCenter();
        entities.add(entity);
        selectEntity(entity);
    }

    public void deletedSelectedEntity() {
        if (selectedEntity != null) {
            entities.remove(selectedEntity);
            selectedEntity = null;
            invalidate();
        }
    }

    /**
     * The entities alone on a transparent bitmap of the view's size, or null while the view has
     * no size.
     */
    public Bitmap getThumbnailImage() {
        // Bitmap.createBitmap throws for a zero width or height, hence the early null before
        // layout.
        if (getWidth() <= 0 || getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        drawAllEntities(new Canvas(bitmap));
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawAllEntities(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private void drawAllEntities(Canvas canvas) {
        for (MotionEntity entity : entities) {
            entity.draw(canvas, paint);
        }
    }

    @Nullable
    private MotionEntity findEntityAt(float x, float y) {
        for (int i = entities.size() - 1; i >= 0; i--) {
            if (entities.get(i).pointInLayerRect(x, y)) {
                return entities.get(i);
            }
        }
        return null;
    }

    /**
     * Invalidates so the change of selection is drawn, and notifies the callback even when entity
     * is null, so a listener also learns of a deselection.
     */
    private void selectEntity(@Nullable MotionEntity entity) {
        selectedEntity = entity;
        invalidate();
        if (motionViewCallback != null) {
            motionViewCallback.onEntitySelected(entity);
        }
    }
}
