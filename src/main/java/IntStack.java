/**
 * Fixed-capacity stack of ints on an array, where top indexes the newest element and is -1 when
 * empty. Push and pop refuse on full or empty, printing a console message instead of throwing.
 */
public final class IntStack {
    private int[] stack;
    public int top = -1;
    private int size;

    public IntStack(int size) {
        this.size = 10;
        stack = new int[this.size];
    }

    public final void push(int value) {
        if (top >= size - 1) {
            System.out.println("堆栈已满");
            return;
        } else {
            top++;
            stack[top] = value;
        }
    }

    public final void discard(int count) {
        for (int i = 0; i < count; ++i) {
            stack[top] = 0;
            --top;
        }
    }

    public final int pop() {
        if (top < 0) {
            System.out.println("堆栈已空");
            // An empty pop returns -10 and leaves top at -1.
            return -10;
        } else {
            int result;
            result = stack[top];
            top--;
            return result;
        }
    }
}
