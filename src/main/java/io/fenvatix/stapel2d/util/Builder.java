package io.fenvatix.stapel2d.util;

/**
 * Base for a build step that works on a shared context object.
 */
public abstract class Builder<T> {
	
	private T context;
	
	public Builder(T context){
		this.context = context;
	}

	protected T getBuilderContext() {
		return context;
	}
	
	/**
	 * Performs the building process
	 */
	public abstract void build();
	
	/**
	 * Called after all builders of one context finished building
	 */
	public void finish() {
		
	}
}
