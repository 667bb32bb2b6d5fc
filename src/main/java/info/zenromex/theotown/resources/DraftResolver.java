package info.zenromex.theotown.resources;

import info.zenromex.theotown.draft.Draft;

import io.fenvatix.stapel2d.util.Getter;
import io.fenvatix.stapel2d.util.LazyGetter;

/**
 * A LazyGetter that gets its value from the main draft library
 */
public class DraftResolver<T extends Draft> extends LazyGetter<T>
{

	/**
	 * The draft is looked up by id on first access, so the id may be registered after this
	 * resolver is built.
	 */
	public DraftResolver(final String id)
	{
		super(new Getter<T>()
		{
			@SuppressWarnings("unchecked")
			@Override
			public T get()
			{
				// A missing id gives null, and a draft of the wrong type fails only when the
				// caller uses it as T.
				Draft draft = Drafts.ALL.get(id);
				return (T) draft;
			}
		});
	}

}
