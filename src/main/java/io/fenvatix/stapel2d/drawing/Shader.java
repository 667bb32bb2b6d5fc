package io.fenvatix.stapel2d.drawing;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * <b>Shader</b> <br/><br/>
 * A shader combines a pair of vertex and fragment shader sources, which are compiled and
 * linked into one program.<br/>
 * Uniforms of the program can be set with the setUniform methods.
 */
public final class Shader {

	/**
	 * the context this shader is loaded in, -1 while it is not loaded.
	 */
	int currentContext = -1;

	String vSrc, fSrc;
	int program;
	int vertex, fragment;
	boolean useable;

	/**
	 * create a shader from the sources of a vertex and a fragment shader.
	 * The shader is compiled when it gets loaded.
	 */
	public Shader(String vertex, String fragment) {
		vSrc = vertex;
		fSrc = fragment;

		useable = false;
	}

	//////////////////////////////////////////////////////////////////////
	//
	// Setup / Loading / ..
	//
	//////////////////////////////////////////////////////////////////////

	void load(int context) {

		// Both stages must compile before linking. A failure in loadShader throws before a program
		// is created.
		vertex = loadShader( GL20.GL_VERTEX_SHADER, vSrc );
		fragment = loadShader( GL20.GL_FRAGMENT_SHADER, fSrc );

		program = Gdx.gl20.glCreateProgram();
		Gdx.gl20.glAttachShader( program, vertex );
		Gdx.gl20.glAttachShader( program, fragment );

		Gdx.gl20.glLinkProgram( program );
		IntBuffer linkStatus =
			ByteBuffer.allocateDirect( 4 ).asIntBuffer();
		Gdx.gl20.glGetProgramiv( program, GL20.GL_LINK_STATUS, linkStatus );

		// On link failure the exception leaves currentContext unchanged, so the shader keeps
		// counting as not loaded in a new context.
		if ( linkStatus.get( 0 ) == 0 ) {

			Gdx.app.error( "Linker failed", Gdx.gl20.glGetProgramInfoLog( program ) );

			useable = false;

			throw new RuntimeException( "Could not link shader: " +
				Gdx.gl20.glGetProgramInfoLog( program ) );
		}

        /* finished. The shader is ready to use */
		currentContext = context;
		useable = true;
	}

	void release() {
		// RESET next time it is rebound
		currentContext = -1;
	}

	//////////////////////////////////////////////////////////////////////
	//
	// Precision -- only needed for desktop
	//
	//////////////////////////////////////////////////////////////////////

	/**
	 * Removes precision definitions on desktop systems:
	 * a leading precision statement and the highp, lowp and mediump qualifiers.
	 * The original source gets preserved on all other systems.
	 */
	private String fixPrecision(String src) {
		if ( Gdx.app.getType() != Application.ApplicationType.Desktop ) return src;
		// Cuts off everything up to the earlier of the first newline or semicolon, which ends the
		// leading precision statement.
		if ( src.startsWith( "precision " ) )
			src = src.substring(
				Math.min(
					src.indexOf( '\n' ),
					src.indexOf( ';' ) )
					+ 1 );
		// Only qualifiers with a space on both sides are removed.
		return src
			.replace( " highp ", " " )
			.replace( " lowp ", " " )
			.replace( " mediump ", " " );
	}

	//////////////////////////////////////////////////////////////////////
	//
	// Shader loader
	//
	//////////////////////////////////////////////////////////////////////

	private int loadShader(int type, String src) {
		int shader = Gdx.gl20.glCreateShader( type );
		Gdx.gl20.glShaderSource( shader, fixPrecision( src ) );
		Gdx.gl20.glCompileShader( shader );
		IntBuffer success = ByteBuffer.allocateDirect( 4 ).asIntBuffer();
		Gdx.gl20.glGetShaderiv( shader, GL20.GL_COMPILE_STATUS, success );
		if ( success.get( 0 ) == 0 ) {

			Gdx.app.error( "Compile shader", Gdx.gl20.glGetShaderInfoLog( shader ) );

			throw new RuntimeException( "Could not compile shader: " +
				Gdx.gl20.glGetShaderInfoLog( shader ) );
		} else return shader;
	}

	//////////////////////////////////////////////////////////////////////
	//
	// Shader parameter setting
	//
	//////////////////////////////////////////////////////////////////////

	public void setUniform(String name, int value) {
		// glUniform writes to the program in use, so the program is bound first. It stays bound
		// afterwards.
		Gdx.gl20.glUseProgram( program );
		Gdx.gl20.glUniform1i( Gdx.gl20.glGetUniformLocation( program, name ), value );
	}

	public void setUniform(String name, float x) {
		Gdx.gl20.glUseProgram( program );
		Gdx.gl20.glUniform1f( Gdx.gl20.glGetUniformLocation( program, name ), x );
	}

	public void setUniform(String name, float x, float y) {
		Gdx.gl20.glUseProgram( program );
		Gdx.gl20.glUniform2f( Gdx.gl20.glGetUniformLocation( program, name ), x, y );
	}

	public void setUniform(String name, float x, float y, float z) {
		Gdx.gl20.glUseProgram( program );
		Gdx.gl20.glUniform3f( Gdx.gl20.glGetUniformLocation( program, name ), x, y, z );
	}

	public boolean isUseable() {
		return useable;
	}
}
