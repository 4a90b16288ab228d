/*
 * Customizes the TypeScript fetch generator with its own output folder, templates and name, and
 * then rewrites the whole word Date to string in model property types and operation return types
 * after the parent has built them.
 */
package org.evdevia.util.openapi.typescriptclient;

import java.util.List;

import org.openapitools.codegen.CodegenModel;
import org.openapitools.codegen.CodegenProperty;
import org.openapitools.codegen.languages.TypeScriptFetchClientCodegen;

import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.servers.Server;

public class TypeScriptClientCodegen extends TypeScriptFetchClientCodegen {
	public TypeScriptClientCodegen() {
		outputFolder = "generated-code/typescript-client";
		templateDir = "typescript-client";
		embeddedTemplateDir = "typescript-client";
	}

	@Override
	public String getName() {
		return "typescript-client";
	}

	/**
	 * JSON delivers dates as their ISO text and the client does not convert what it reads, so
	 * models and results declare string; parameters stay Date.
	 */
	private static String asDelivered(String type) {
		// The word boundaries mean Date[] becomes string[] and Array<Date> becomes Array<string>,
		// while a name such as DateRange stays unchanged.
		return type == null ? null : type.replaceAll("\\bDate\\b", "string");
	}

	@Override
	public void postProcessModelProperty(CodegenModel model, CodegenProperty property) {
		// The parent call must run first, because the rewrite works on the type the parent
		// computes.
		super.postProcessModelProperty(model, property);
		property.dataType = asDelivered(property.dataType);
	}

	@Override
	public ExtendedCodegenOperation fromOperation(String path, String httpMethod, Operation operation, List<Server> servers) {
		final ExtendedCodegenOperation op = super.fromOperation(path, httpMethod, operation, servers);
		// Only the return type is rewritten here.
		op.returnType = asDelivered(op.returnType);
		return op;
	}
}
