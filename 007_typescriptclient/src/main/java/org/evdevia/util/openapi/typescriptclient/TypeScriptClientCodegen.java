package org.evdevia.util.openapi.typescriptclient;

import org.openapitools.codegen.languages.TypeScriptFetchClientCodegen;

public class TypeScriptClientCodegen extends TypeScriptFetchClientCodegen {
	public TypeScriptClientCodegen() {
		outputFolder = "generated-code/typescript-client";
		templateDir = "typescript-client";
		// Templates load from this classpath folder unless a custom template directory is given.
		embeddedTemplateDir = "typescript-client";
	}

	@Override
	public String getName() {
		// Users pass this name to openapi-generator to select this generator.
		return "typescript-client";
	}
}
