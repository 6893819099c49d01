/*
 * Keeps a history of tab identifiers for back navigation, shared through one static instance.
 * Pushes are ignored from startPop until endPop, so tabs shown while going back are not recorded
 * again; callers call startPop, then pop with the current tab, then endPop with the tab finally
 * shown.
 */
package mywx.data.utils;

import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

public class NavStack {

    private static NavStack instance = new NavStack();

    protected NavStack() {
    }

    public static NavStack getInstance() {
        return instance;
    }

    private AtomicBoolean poppingStack = new AtomicBoolean(false);

    private Stack<Integer> stack = new Stack<Integer>();

    public void push(Integer tab) {
        if(tab != null && poppingStack.get() == false) {
            stack.add(tab);
        }
    }

    public void startPop() {
        poppingStack.set(true);
    }

    public void endPop(Integer tab) {
        if(tab != null) {
            if(poppingStack.get() && tab.equals(safePeek())) {
                safePop();
            }
            endPop();
        }
    }

    private void endPop() {
        poppingStack.set(false);
    }

    /**
     * Returns null unless a pop is in progress. Example: with stack [1,2] and current 2, it peeks
     * 2, pops 2, pops 1 and returns 1, leaving the stack empty.
     */
    public Integer pop(Integer current) {
        Integer tab = null;

        if(poppingStack.get() && !stack.isEmpty()) {
            tab = safePeek();
            while (tab != null && tab.equals(current)) {
                tab = safePop();
            }
        }

        return tab;
    }

    private Integer safePeek() {
        return (!stack.isEmpty()) ? stack.peek() : null;
    }

    private Integer safePop() {
        return (!stack.isEmpty()) ? stack.pop() : null;
    }
}
