package de.norlalin.htd.android.lib.analytics.navigation;

import android.app.Activity;

import java.util.Stack;

/**
 * Keeps the path of the visited screens, e.g. "/first_screen/second_screen/".
 * A screen equal to the top of the stack is not pushed twice.
 */
public final class NavigationStack implements NavigationTracker {
    private Stack<String> stack = new Stack<>();

    @Override
    public void pop(Activity activity) {
        // Popping an empty stack does nothing, so extra exits never throw.
        if (!stack.empty()) {
            stack.pop();
        }
    }

    @Override
    public void push(Activity activity, String screenName) {
        // Only a repeat of the current top is skipped: A, B, A stays three entries.
        if (stack.empty() || !screenName.equals(stack.peek())) {
            stack.push(screenName);
        }
    }

    @Override
    public void clear() {
        stack.clear();
    }

    @Override
    public String toString() {
        return buildPath(stack);
    }

    /**
     * Iterates bottom to top: ["home","list"] gives "/home/list/"; an empty stack gives "/".
     */
    private String buildPath(Stack<String> stack) {
        final StringBuilder builder = new StringBuilder("/");
        for (String item : stack) {
            builder.append(item).append("/");
        }
        return builder.toString();
    }
}
