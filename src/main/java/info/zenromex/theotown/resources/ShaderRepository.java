/*
 * Registry of shader entries, each an int name plus asset paths for vertex and fragment source,
 * indexed by registration order. loadShader reads both packed sources from the internal assets and
 * builds an engine shader from them. Out-of-range indices fall back to entry 0, so at least one
 * shader must be registered before any lookup.
 */
package info.zenromex.theotown.resources;

import com.badlogic.gdx.Gdx;

import info.zenromex.theotown.util.PackedUtils;

import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;

import java.util.ArrayList;
import java.util.List;

public class ShaderRepository {
	
	private static ShaderRepository instance;
	
	private List<Shader> shaders = new ArrayList<Shader>();
	
	private ShaderRepository() {}
	
	public static ShaderRepository getInstance() {
		if (instance == null)
			instance = new ShaderRepository();
		return instance;
	}
	
	public void registerShader(int name, String vertex, String fragment) {
		Shader shader = new Shader();
		shader.name = name;
		shader.vertex = vertex;
		shader.fragment = fragment;
		shaders.add(shader);
	}
	
	public int getName(int id) {
		return getShader(id).name;
	}
	
	public String getVertex(int id) {
		Shader shader = getShader(id);
		return shader.vertex;
	}
	
	public String getFragment(int id) {
		Shader shader = getShader(id);
		return shader.fragment;
	}
	
	public int countShaders() {
		return shaders.size();
	}
	
	/**
	 * Goes through the singleton rather than this; both are the same object when the repository
	 * came from getInstance.
	 */
	public io.fenvatix.stapel2d.drawing.Shader loadShader(int idx, Stapel2DGameContext context) {
		String vertex = getInstance().getVertex(idx);
		String fragment = getInstance().getFragment(idx);
		
		String vertexCode = PackedUtils.readPackedTextFile(Gdx.files.internal(vertex));
		String fragmentCode = PackedUtils.readPackedTextFile(Gdx.files.internal(fragment));
		
		return new io.fenvatix.stapel2d.drawing.Shader(vertexCode, fragmentCode);
	}
	
	/**
	 * Example: with three shaders registered, ids 5 and -1 both return the first one; with none
	 * registered, get(0) throws IndexOutOfBoundsException.
	 */
	private Shader getShader(int id) {
		if (id < 0 || id >= shaders.size())
			return shaders.get(0);
		return shaders.get(id);
	}
	
	/**
	 * Plain holder. Its name clashes with the engine's Shader, which is why loadShader spells out
	 * the engine type in full.
	 */
	private class Shader {
		private int name;
		private String vertex;
		private String fragment;
	}

}
