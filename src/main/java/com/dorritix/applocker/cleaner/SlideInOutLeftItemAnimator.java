package com.dorritix.applocker.cleaner;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Item animator that slides a removed row out past the left edge of the list, fading it on the
 * way, over the remove duration. Adds, moves and changes keep DefaultItemAnimator's animations.
 */
public class SlideInOutLeftItemAnimator extends DefaultItemAnimator {

    private final RecyclerView recyclerView;
    private final List<RecyclerView.ViewHolder> pendingRemovals = new ArrayList<>();
    private final List<RecyclerView.ViewHolder> runningRemovals = new ArrayList<>();

    public SlideInOutLeftItemAnimator(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        pendingRemovals.add(holder);
        return true;
    }

    @Override
    public void runPendingAnimations() {
        super.runPendingAnimations();
        for (RecyclerView.ViewHolder holder : pendingRemovals) {
            slideOut(holder);
        }
        pendingRemovals.clear();
    }

    private void slideOut(final RecyclerView.ViewHolder holder) {
        final View view = holder.itemView;
        runningRemovals.add(holder);
        dispatchRemoveStarting(holder);
        // The row travels the whole width of the list, so it leaves the screen on the left.
        view.animate()
                .translationX(-recyclerView.getWidth())
                .alpha(0f)
                .setDuration(getRemoveDuration())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        view.animate().setListener(null);
                        restore(view);
                        runningRemovals.remove(holder);
                        dispatchRemoveFinished(holder);
                        if (!isRunning()) {
                            dispatchAnimationsFinished();
                        }
                    }
                })
                .start();
    }

    /** Puts a recycled row back where it was, fully shown. */
    private static void restore(View view) {
        view.setTranslationX(0f);
        view.setAlpha(1f);
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder holder) {
        // Cancelling a running slide ends it through its listener.
        holder.itemView.animate().cancel();
        if (pendingRemovals.remove(holder)) {
            restore(holder.itemView);
            dispatchRemoveFinished(holder);
        }
        super.endAnimation(holder);
    }

    @Override
    public void endAnimations() {
        List<RecyclerView.ViewHolder> removals = new ArrayList<>(pendingRemovals);
        removals.addAll(runningRemovals);
        for (RecyclerView.ViewHolder holder : removals) {
            endAnimation(holder);
        }
        super.endAnimations();
    }

    @Override
    public boolean isRunning() {
        return !pendingRemovals.isEmpty() || !runningRemovals.isEmpty() || super.isRunning();
    }
}
