/*
 * Colour presets a shader can be switched to. Each applies itself by setting the shader's
 * saturation uniform, from 0.5 for gray up to 2.0 for old, and carries an int id returned by
 * getNameId.
 */
package info.zenromex.theotown.resources;

import io.fenvatix.stapel2d.drawing.Shader;

public enum ShaderConfig {
	
	DEFAULT(62) { // shader_default

		@Override
		public void apply(Shader shader) {
			set(shader, 1.0f);
		}
		
	},
	GRAY(1431) { // shader_gray

		@Override
		public void apply(Shader shader) {
			set(shader, 0.5f);
		}
		
	},
	COLORFUL(1814) { // shader_colorful

		@Override
		public void apply(Shader shader) {
			set(shader, 1.3f);
		}
		
	},
	OLD(1416) { // shader_old

		@Override
		public void apply(Shader shader) {
			set(shader, 2.0f);
		}
		
	};
	
	private static ShaderConfig[] cachedValues;
	
	private int id;
	
	private ShaderConfig(int id) {
		this.id = id;
	}
	
	public int getNameId() {
		return id;
	}
	
	public abstract void apply(Shader shader);
	
	protected void set(Shader shader, float saturation) {
		shader.setUniform("saturation", saturation);
	}
	
	/**
	 * values() builds a new array on every call, so the first result is cached and shared, and
	 * callers must not modify it.
	 */
	public static ShaderConfig[] cachedValues() {
		if (cachedValues == null)
			cachedValues = values();
		return cachedValues;
	}

}
