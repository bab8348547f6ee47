package com.elnora.ydh.agents.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;

/**
 * Base fragment: inflates {@link #initLayout()}, calls {@link #initListener()} once the view
 * exists, and is registered on EventBus while its view lives if {@link #isUseEventBus()}.
 */
public abstract class BaseSimpleFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(initLayout(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initListener();
        // Paired with the unregister in onDestroyView. EventBus refuses a second register of the
        // same subscriber, so a recreated view relies on that unregister.
        if (isUseEventBus()) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroyView() {
        if (isUseEventBus()) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroyView();
    }

    protected abstract int initLayout();

    protected void initListener() {
    }

    /**
     * Register and unregister each ask this, so a subclass returning true must keep that answer
     * fixed.
     */
    protected boolean isUseEventBus() {
        return false;
    }

    /**
     * Finds a view in this fragment's layout; null before the view is created.
     */
    public View findViewById(int id) {
        View view = getView();
        return view == null ? null : view.findViewById(id);
    }
}
