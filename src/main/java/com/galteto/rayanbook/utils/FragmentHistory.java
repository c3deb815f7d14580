/*
 * Keeps int positions in a list used as a stack without duplicates; pop, popPrevious and peek
 * return -1 when there is no entry to give.
 */
package com.galteto.rayanbook.utils;

import java.util.ArrayList;

public class FragmentHistory {
  public ArrayList<Integer> stack;

  public FragmentHistory() { stack = new ArrayList<>(); }

  public final boolean contains(int position) { return stack.contains(position); }

  public void push(int position) {
    // A position already present is ignored and keeps its old place; it is not moved to the top.
    if (!contains(position)) {
      stack.add(Integer.valueOf(position));
    }
  }

  public int pop() {
    int retValue;

    if (!isEmpty()) {
      retValue = stack.get(stack.size() - 1);
      // remove is passed an int, so it removes by index, not by value.
      stack.remove(stack.size() - 1);
    } else {
      retValue = -1;
    }

    return retValue;
  }

  public int popPrevious() {
    int retValue;

    // Removes the entry below the top and keeps the top: [0, 2, 3] returns 2 and leaves [0, 3].
    if (stack.size() > 1) {
      retValue = stack.get(stack.size() - 2);
      stack.remove(stack.size() - 2);
    } else {
      retValue = -1;
    }

    return retValue;
  }

  public int peek() {
    int retValue;
    if (!isEmpty()) {
      retValue = stack.get(stack.size() - 1);
    } else {
      retValue = -1;
    }

    return retValue;
  }

  public boolean isEmpty() {
    if (stack.size() == 0) {

      return true;
    } else {

      return false;
    }
  }

  public int getStackSize() { return stack.size(); }

  public void emptyStack() { stack.clear(); }
}
