/*
 * Sliding panel that lists payment methods and offers a button to add one. initViews wires up the
 * list and the add button. The host must call setPaymentMethodsAdapters before it passes a
 * non-empty list to setPaymentMethods, which hands the methods to the adapter and flips the
 * ViewSwitcher to its second child. Row taps go to the PaymentMethodSelectionListener held by the
 * adapter, while the add button reports through a separate PaymentMethodListener. slideIn and
 * slideOut animate the panel into and out of view.
 */
package de.norlalin.htd.android.lib.ui.view.paymentview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewSwitcher;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.logpay.settings.model.PaymentMethod;
import de.norlalin.htd.android.lib.pauswahl.PaymentMethodSelectionListener;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;

import java.util.List;

public class PaymentView extends InflatedFrameLayout implements View.OnClickListener {

    private PaymentMethodsAdapter paymentMethodsAdapter;
    private RecyclerView paymentMethodsList;
    private ViewSwitcher viewSwitcher;
    private View addPaymentButton;
    /**
     * Set only by setAddButtonVisible; until then taps on the add button are ignored.
     */
    private PaymentMethodListener listener;

    public PaymentView(@NonNull Context context) {
        super(context);
    }

    public PaymentView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PaymentView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_payment;
    }

    @Override
    public void initViews(View view, @Nullable AttributeSet attributeSet) {
        paymentMethodsList = view.findViewById(R.id.payment_methods_list);
        paymentMethodsList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        viewSwitcher = view.findViewById(R.id.view_switcher);
        addPaymentButton = view.findViewById(R.id.add_payment_method);
        addPaymentButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Reports type 0 for the add button and ignores clicks from any other view.
        if (listener != null && R.id.add_payment_method == view.getId()) {
            listener.onSelected(0);
        }
    }

    /**
     * When visible is false nothing changes, so a listener and button visibility set earlier stay
     * as they are. When it is true, enabled chooses between VISIBLE and GONE.
     */
    public void setAddButtonVisible(boolean visible, boolean enabled, PaymentMethodListener listener) {
        if (visible) {
            this.listener = listener;
            addPaymentButton.setVisibility(enabled ? VISIBLE : GONE);
        }
    }

    public void setPaymentMethodsAdapters(PaymentMethodSelectionListener mat) {
        paymentMethodsAdapter = new PaymentMethodsAdapter(mat);
        paymentMethodsList.setAdapter(paymentMethodsAdapter);
    }

    /**
     * An empty list leaves the adapter untouched but still switches to the second child, so the
     * view leaves its first state even when there is nothing to list. A non-empty list needs the
     * adapter that setPaymentMethodsAdapters creates.
     */
    public void setPaymentMethods(List<PaymentMethod> methods) {
        if (methods.size() > 0) {
            paymentMethodsAdapter.addPaymentMethods(methods);
        }
        viewSwitcher.setDisplayedChild(1);
    }

    /**
     * Runs only while the view is GONE, so repeated calls while it is shown do nothing. Visibility
     * turns on at animation start, so the slide is drawn from its first frame.
     */
    public void slideIn() {
        if (this.getVisibility() == GONE) {
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.bt_slide_in_up);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    setVisibility(VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            this.startAnimation(anim);
        }
    }

    public void slideOut() {
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.bt_slide_out_down);
        // Keeps the final off-screen frame until the end callback sets GONE, so the panel does not
        // jump back into place in between.
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(GONE);
                // Removes the finished animation from the view once it is hidden.
                clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        this.startAnimation(anim);
    }
}
