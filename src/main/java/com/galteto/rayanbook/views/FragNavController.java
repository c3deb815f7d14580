package com.galteto.rayanbook.views;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Bottom-tab navigation in one container: each tab keeps its own stack of fragments, built from
 * the root fragment the RootFragmentListener gives when the tab is first shown. Hidden fragments
 * are detached, not removed, so they keep their fields and only rebuild their views. Every
 * transaction is applied before the call returns. A fragment's tag is its class name plus a
 * counter, e.g. "com.galteto.rayanbook.fragments.ProfileFragment3".
 */
public class FragNavController {

    public enum TransactionType {
        PUSH, POP, REPLACE
    }

    public interface TransactionListener {
        void onTabTransaction(Fragment fragment, int index);

        void onFragmentTransaction(Fragment fragment, TransactionType transactionType);
    }

    public interface RootFragmentListener {
        Fragment getRootFragment(int index);
    }

    private static final String KEY_CURRENT_TAB = "FragNavController.currentTab";
    private static final String KEY_TAG_COUNT = "FragNavController.tagCount";
    private static final String KEY_STACK = "FragNavController.stack";

    private final FragmentManager fragmentManager;
    private final int containerId;
    private final TransactionListener transactionListener;
    private final RootFragmentListener rootFragmentListener;
    private final List<Stack<Fragment>> stacks = new ArrayList<>();
    // -1 until the first switchTab
    private int currentTab = -1;
    private int tagCount;

    public static Builder newBuilder(Bundle savedInstanceState, FragmentManager fragmentManager, int containerId) {
        return new Builder(savedInstanceState, fragmentManager, containerId);
    }

    public static class Builder {
        private final Bundle savedInstanceState;
        private final FragmentManager fragmentManager;
        private final int containerId;
        private TransactionListener transactionListener;
        private RootFragmentListener rootFragmentListener;
        private int numberOfTabs;

        private Builder(Bundle savedInstanceState, FragmentManager fragmentManager, int containerId) {
            this.savedInstanceState = savedInstanceState;
            this.fragmentManager = fragmentManager;
            this.containerId = containerId;
        }

        public Builder transactionListener(TransactionListener transactionListener) {
            this.transactionListener = transactionListener;
            return this;
        }

        public Builder rootFragmentListener(RootFragmentListener rootFragmentListener, int numberOfTabs) {
            this.rootFragmentListener = rootFragmentListener;
            this.numberOfTabs = numberOfTabs;
            return this;
        }

        public FragNavController build() {
            return new FragNavController(this);
        }
    }

    /**
     * Starts with every tab empty, or, after a recreation, takes back the stacks saved by
     * onSaveInstanceState: the FragmentManager has restored their fragments, found again by tag.
     */
    private FragNavController(Builder builder) {
        fragmentManager = builder.fragmentManager;
        containerId = builder.containerId;
        transactionListener = builder.transactionListener;
        rootFragmentListener = builder.rootFragmentListener;
        Bundle saved = builder.savedInstanceState;
        for (int i = 0; i < builder.numberOfTabs; i++) {
            Stack<Fragment> stack = new Stack<>();
            if (saved != null && saved.containsKey(KEY_CURRENT_TAB)) {
                for (String tag : saved.getStringArrayList(KEY_STACK + i)) {
                    Fragment fragment = fragmentManager.findFragmentByTag(tag);
                    if (fragment != null)
                        stack.push(fragment);
                }
            }
            stacks.add(stack);
        }
        if (saved != null && saved.containsKey(KEY_CURRENT_TAB)) {
            currentTab = saved.getInt(KEY_CURRENT_TAB);
            tagCount = saved.getInt(KEY_TAG_COUNT);
        }
    }

    /**
     * Shows the top fragment of tab index, building the tab's root first if the tab is empty.
     * Switching to the shown tab does nothing.
     */
    public void switchTab(int index) {
        if (index == currentTab)
            return;
        Stack<Fragment> stack = stacks.get(index);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment current = getCurrentFrag();
        if (current != null)
            transaction.detach(current);
        Fragment fragment;
        if (stack.isEmpty()) {
            fragment = rootFragmentListener.getRootFragment(index);
            stack.push(fragment);
            transaction.add(containerId, fragment, newTag(fragment));
        } else {
            fragment = stack.peek();
            transaction.attach(fragment);
        }
        execute(transaction);
        currentTab = index;
        if (transactionListener != null)
            transactionListener.onTabTransaction(fragment, index);
    }

    // Shows fragment on top of the current tab's stack.
    public void pushFragment(Fragment fragment) {
        if (fragment == null)
            return;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment current = getCurrentFrag();
        if (current != null)
            transaction.detach(current);
        transaction.add(containerId, fragment, newTag(fragment));
        execute(transaction);
        stacks.get(currentTab).push(fragment);
        if (transactionListener != null)
            transactionListener.onFragmentTransaction(fragment, TransactionType.PUSH);
    }

    // Removes the top fragment of the current tab and shows the one below; a root stays.
    public void popFragment() {
        Stack<Fragment> stack = stacks.get(currentTab);
        if (stack.size() <= 1)
            return;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(stack.pop());
        transaction.attach(stack.peek());
        execute(transaction);
        if (transactionListener != null)
            transactionListener.onFragmentTransaction(stack.peek(), TransactionType.POP);
    }

    /**
     * Puts fragment in the place of the current tab's top fragment, which is removed. Used to
     * swap login and profile as the root of tab 0. Replacing a fragment with itself changes
     * nothing.
     */
    public void replaceFragment(Fragment fragment) {
        Stack<Fragment> stack = stacks.get(currentTab);
        if (fragment != getCurrentFrag()) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(containerId, fragment, newTag(fragment));
            execute(transaction);
            if (!stack.isEmpty())
                stack.pop();
            stack.push(fragment);
        }
        if (transactionListener != null)
            transactionListener.onFragmentTransaction(fragment, TransactionType.REPLACE);
    }

    // Removes every fragment of the current tab above its root and shows the root.
    public void clearStack() {
        Stack<Fragment> stack = stacks.get(currentTab);
        if (stack.size() <= 1)
            return;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        while (stack.size() > 1)
            transaction.remove(stack.pop());
        transaction.attach(stack.peek());
        execute(transaction);
        if (transactionListener != null)
            transactionListener.onFragmentTransaction(stack.peek(), TransactionType.POP);
    }

    public boolean isRootFragment() {
        return stacks.get(currentTab).size() <= 1;
    }

    // The fragment on screen, or null before the first switchTab.
    public Fragment getCurrentFrag() {
        if (currentTab == -1 || stacks.get(currentTab).isEmpty())
            return null;
        return stacks.get(currentTab).peek();
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_CURRENT_TAB, currentTab);
        outState.putInt(KEY_TAG_COUNT, tagCount);
        for (int i = 0; i < stacks.size(); i++) {
            ArrayList<String> tags = new ArrayList<>();
            for (Fragment fragment : stacks.get(i))
                tags.add(fragment.getTag());
            outState.putStringArrayList(KEY_STACK + i, tags);
        }
    }

    private String newTag(Fragment fragment) {
        return fragment.getClass().getName() + (++tagCount);
    }

    private void execute(FragmentTransaction transaction) {
        transaction.commit();
        fragmentManager.executePendingTransactions();
    }
}
