/*
 * Moves a Bubble-based camera in one of two ways. With no target it moves by a fixed velocity each
 * step. Once a target bubble is set, it interpolates from a saved start point to an end point
 * given with setEnd. attachTo and advanceTarget change the target: each first calls applyTarget
 * with null for the old target, then updates the fields, then passes the camera to
 * Bubble.setParent for the new target. step is the per-frame move and jumpToEnd forces the
 * interpolation to finish. Two side tables sit alongside: up to four slot rows keyed by id, and
 * two anchor ints.
 */
package FenneVex;

import javax.microedition.lcdui.Graphics;

public final class Camera extends Bubble {

    /**
     * Per-step displacement, applied by step only while target2 is null.
     */
    private int velX2;
    private int velY2;
    public Bubble target2;
    public boolean attached;
    /**
     * Set by advanceTarget so that only one advance happens; cleared again only by attachTo.
     */
    private boolean pending;
    /**
     * Interpolation runs from (startX, startY), captured from the current position, to (endX,
     * endY).
     */
    private int startX;
    private int startY;
    private int endX;
    private int endY;
    /**
     * Fraction of the way from start to end, in 1/1024 units, clamped at 1024.
     */
    public int progress;
    /**
     * Added to progress on each phase-0 step. The default of 51 reaches 1024 on the 21st step: 20
     * steps give 1020, and 21 give 1071, clamped to 1024.
     */
    public int speed2;
    /**
     * Four rows of [id, x, y].
     */
    private int[][] slots;
    /**
     * Number of slot rows written; removeSlot clears a row's contents but does not lower this.
     */
    public int count;
    private int[] anchors;

    Camera() {
        slots = new int[4][3];
        anchors = new int[2];
        // Runs after the arrays are allocated, because reset writes into anchors.
        reset(this);
    }

    public static final void reset(Camera camera) {
        Bubble.reset(camera);
        camera.velX2 = 0;
        camera.velY2 = 0;
        // Detaches the old target before target2 is nulled; once target2 is null, applyTarget has
        // nothing to act on.
        applyTarget(camera, (Camera) null);
        camera.target2 = null;
        camera.progress = 0;
        camera.speed2 = 51;
        camera.count = 0;
        for (int index = 0; index < 2; index++) {
            camera.anchors[index] = 0;
        }
    }

    public static final void setVelocity(Camera camera, int velX, int velY) {
        camera.velX2 = velX;
        camera.velY2 = velY;
    }

    public static final void setAnchor(Camera camera, int index, int value) {
        camera.anchors[index] = value;
    }

    public static final int getAnchor(Camera camera, int index) {
        return camera.anchors[index];
    }

    /**
     * A duplicate id is rejected with false, and so is any id once all four rows are taken. New
     * rows are written at count.
     */
    public static final boolean addSlot(Camera camera, int x, int y, int id) {
        if (camera.count == camera.slots.length) {
            return false;
        }
        for (int index = 0; index < camera.count; index++) {
            if (camera.slots[index][0] == id) {
                return false;
            }
        }
        int[] slot;
        (slot = camera.slots[camera.count++])[0] = id;
        slot[1] = x;
        slot[2] = y;
        return true;
    }

    /**
     * Every row with a matching id gets id -1, x -1 and value 0. The row still counts toward
     * count, so its space is not reused.
     */
    public static final void removeSlot(Camera camera, int id) {
        for (int index = 0; index < camera.count; index++) {
            if (camera.slots[index][0] == id) {
                camera.slots[index][0] = -1;
                camera.slots[index][1] = -1;
                camera.slots[index][2] = 0;
            }
        }
    }

    public static final int minSlotValue(Camera camera) {
        int min = 0;
        for (int index = 0; index < camera.count; index++) {
            // Zero doubles as "no value yet", so an empty list gives 0. A removed slot (value 0)
            // is skipped: values 5, 0, 7 give 5.
            if (camera.slots[index][2] > 0 && (min == 0 || camera.slots[index][2] < min)) {
                min = camera.slots[index][2];
            }
        }
        return min;
    }

    /**
     * The old target is detached before target2 is overwritten. Interpolation restarts from the
     * camera's current position with progress 0.
     */
    public static final void attachTo(Camera camera, Bubble target, boolean flag) {
        applyTarget(camera, (Camera) null);
        camera.pending = false;
        camera.target2 = target;
        camera.startX = camera.posX;
        camera.startY = camera.posY;
        camera.progress = 0;
        camera.attached = flag;
        applyTarget(camera, camera);
    }

    /**
     * When attached, it checks the bubble that Bubble.getNext gives after the target; otherwise it
     * checks the target itself. The candidate is returned only if Bubble.isNear accepts it with
     * tolerance 0; else the result is null.
     */
    public static final Bubble takeTarget(Camera camera) {
        if (camera.target2 == null) {
            return null;
        }
        Bubble next;
        if ((next = camera.attached ? Bubble.getNext(camera.target2, false) : camera.target2) != null
                && Bubble.isNear(next, camera, 0)) {
            return next;
        }
        return null;
    }

    /**
     * Steps back to the bubble that Bubble.getPrevious gives. It only does so when that bubble is
     * near and in phase 0, and only if no advance is already pending. The switch follows the same
     * detach, update, attach order as attachTo.
     */
    public static final void advanceTarget(Camera camera) {
        if (!camera.pending && camera.target2 != null) {
            Bubble next;
            if ((next = Bubble.getPrevious(camera.target2, false)) == null) {
                return;
            }
            if (Bubble.isNear(next, camera, 0) && next.phase == 0) {
                camera.pending = true;
                applyTarget(camera, (Camera) null);
                camera.target2 = next;
                camera.attached = true;
                camera.startX = camera.posX;
                camera.startY = camera.posY;
                camera.progress = 0;
                applyTarget(camera, camera);
            }
            return;
        }
    }

    private static final void applyTarget(Camera camera, Camera parent) {
        if (camera.target2 != null) {
            Bubble.setParent(camera.target2, parent);
        }
    }

    public static final void saveStart(Camera camera) {
        camera.startX = camera.posX;
        camera.startY = camera.posY;
    }

    public static final void setEnd(Camera camera, int x, int y) {
        camera.endX = x;
        camera.endY = y;
    }

    /**
     * With no target, the camera drifts by its velocity. With a target, it moves only in phase 0.
     * Example: start 0, end 2048 and progress 512 give 0 + (512 * 2048 >> 10) = 1024.
     */
    public static final void step(Camera camera) {
        if (camera.target2 == null) {
            camera.posX += camera.velX2;
            camera.posY += camera.velY2;
            return;
        }
        if (camera.phase == 0) {
            // progress is fixed point, 1024 meaning the end point is reached
            camera.progress += camera.speed2;
            if (camera.progress > 1024) {
                camera.progress = 1024;
            }
            camera.posX = camera.startX + (camera.progress * (camera.endX - camera.startX) >> 10);
            camera.posY = camera.startY + (camera.progress * (camera.endY - camera.startY) >> 10);
        }
    }

    /**
     * step first adds speed2 and then clamps, so the position lands exactly on the end point. This
     * holds only when a target is set and phase is 0; without a target, the camera just moves by
     * its velocity.
     */
    public static final void jumpToEnd(Camera camera) {
        camera.progress = 1024;
        step(camera);
    }

    /**
     * The angle is zeroed only for this draw and restored afterwards, so the camera always renders
     * unrotated.
     */
    public static final void render(Graphics graphics, Camera camera, int[][] frames) {
        int savedAngle = camera.angle;
        camera.angle = 0;
        Bubble.draw(graphics, camera, frames);
        camera.angle = savedAngle;
    }
}
