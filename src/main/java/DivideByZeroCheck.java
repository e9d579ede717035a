final class DivideByZeroCheck {
	/**
	 * Always fails with an ArithmeticException.
	 */
	public final boolean equals(final Object obj) {
			System.out.println(1 / 0);
			return false;
	}
}
