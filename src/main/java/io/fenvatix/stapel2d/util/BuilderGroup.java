package io.fenvatix.stapel2d.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs child builders in two passes over the same context.
 */
public final class BuilderGroup<T> extends Builder<T> {

	private List<Builder<T>> builders;
	
	public BuilderGroup(T context) {
		super(context);
		builders = new ArrayList<>();
	}

	public void addBuilder(Builder<T> builder){
		this.builders.add(builder);
	}
	
	@Override
	public void build() {
		// Every builder finishes build before any finish runs, so finish can rely on all
		// builders of the context having built.
		for(Builder<T> builder : this.builders)
			builder.build();
		for(Builder<T> builder : this.builders)
			builder.finish();
	}
}
