package ca.syberia.rdf;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Serialises an RdfModel.
 */
public interface RdfWriter
{
	/**
	 * Writes the model to out; out is not closed.
	 */
	void write(RdfModel a_model, DataOutputStream a_out) throws IOException;
}
