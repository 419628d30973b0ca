/*
 * Represents types during inference in three forms: variables, whose instance field is set when
 * unification binds them; named constants; and applications, whose first element is the head, as
 * in (-> a0 int). Visitors dispatch on the form through accept, and toString prints through
 * MutableTypes.append, following variable bindings.
 */
package church.compiler.tcheck;

public abstract class MutableType {
	/**
	 * A simple implementation of Visitor pattern
	 */
	public abstract <T> T accept(Visitor<T> v);

	@Override
	public String toString() {
		return MutableTypes.append(new StringBuffer(), this).toString();
	}

	public static class Variable extends MutableType {
		public MutableType instance;
		public final String name;

		public Variable(String name) {
			this.name = name;
		}

		@Override
		public <T> T accept(Visitor<T> v) {
			return v.visit(this);
		}
	}

	public static class Constant extends MutableType {
		public final String id;

		public Constant(String id) {
			this.id = id;
		}

		@Override
		public <T> T accept(Visitor<T> v) {
			return v.visit(this);
		}
	}

	public static class Application extends MutableType {
		public final MutableType elements[];

		public Application(MutableType... elements) {
			// A one-element application would just be its head, which MutableTypes.application
			// returns instead.
			assert elements.length > 1;
			this.elements = elements;
		}

		@Override
		public <T> T accept(Visitor<T> v) {
			return v.visit(this);
		}
	}

	public static abstract class Visitor<T> {
		public abstract T visit(Variable v);
		public abstract T visit(Constant t);
		public abstract T visit(Application t);
	}
}
