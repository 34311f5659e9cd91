/*
 * Animates a content view open and closed when a toggler view is clicked, by changing the
 * content's layout height frame by frame. The click listener set up in the constructor checks
 * whether the content is shown and then calls collapse or expand. Both methods build a
 * ValueAnimator through createAnimator, which writes each animated value into the content's layout
 * params. Optional AnimationEnd callbacks, set through the two setters, run once an animation ends
 * and receive the content and the toggler.
 */
package taxi.step.client.activities;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public class Expander {

    protected View toggler = null;
    protected View content = null;

    /**
     * The listener reads isShown again on every click, so the direction follows the view's state
     * at click time. isShown is also false when an ancestor is hidden, and then a click expands.
     */
    public Expander(final View content, View toggler) {
        this.content = content;
        this.toggler = toggler;
        if(content.isShown()) Log.e("IS_SHOWN", "TRUE"); else Log.e("IS_SHOWN", "FALSE");

        toggler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (content.isShown()) {
                    Log.e("IS_SHOWN", "TRUE");
                    collapse();
                } else {
                    Log.e("IS_SHOWN", "FALSE");
                    expand();
                }
            }
        });
    }

    public interface AnimationEnd {
        void invoke(View content, View toggler);
    }

    /**
     * Both callbacks stay null until their setter is called, and a null callback is skipped when
     * its animation ends.
     */
    private Expander.AnimationEnd onExpanded = null;
    private Expander.AnimationEnd onCollapsed = null;

    public void setOnExpanded(AnimationEnd onExpanded) {
        this.onExpanded = onExpanded;
    }

    public void setOnCollapsed(AnimationEnd onCollapsed) {
        this.onCollapsed = onCollapsed;
    }

    private final void expand() {
        // Both specs are UNSPECIFIED, so the content measures to the full height it wants with no
        // limit from its parent, and that height becomes the target of the expand animation.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        content.measure(widthSpec, heightSpec);
        //высчитываем его высоту и анимировано изменяем высоту контенту
        ValueAnimator mAnimator = createAnimator(0, content.getMeasuredHeight());
        mAnimator.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {}
            @Override public void onAnimationEnd(Animator animation) {
                //в конце изменяем на правильный размер контенту по окончании анимации
                ViewGroup.LayoutParams lp = content.getLayoutParams();
                // WRAP_CONTENT replaces the fixed last animated height, so the content can resize
                // if its children change after it has expanded.
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                content.setLayoutParams(lp);
                if (onExpanded != null) {
                    onExpanded.invoke(content, toggler);
                };
            }
            @Override public void onAnimationCancel(Animator animation) {}
            @Override public void onAnimationRepeat(Animator animation) {}
        });
        // Visibility is set before start because a GONE view takes no space in layout, so the
        // growing height would not show.
        content.setVisibility(View.VISIBLE);
        mAnimator.start();
    }

    private final void collapse() {
        //анимирует высоту контента в 0 и изменяет видимость по окончании анимации
        int finalHeight = content.getHeight();
        ValueAnimator mAnimator = createAnimator(finalHeight, 0);
        mAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // GONE is set only after the height reaches 0. The layout params keep height 0,
                // and the next expand overwrites that from its first frame.
                content.setVisibility(View.GONE);
                if (onCollapsed != null) {
                    onCollapsed.invoke(content, toggler);
                }
            }
            @Override public void onAnimationCancel(Animator animation) {}
            @Override public void onAnimationRepeat(Animator animation) {}
            @Override public void onAnimationStart(Animator animation) {}
        });
        mAnimator.start();
    }

    private final ValueAnimator createAnimator(int start, int end) {
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Each frame writes the value into the layout params and sets them again, so the
                // view is laid out with the new height. The duration is the ValueAnimator default.
                int value = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = content.getLayoutParams();
                layoutParams.height = value;
                content.setLayoutParams(layoutParams);
            }
        });
        return animator;
    }

}
