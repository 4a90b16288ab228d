/*
 * An OpenAPI Generator code generator for a Java servlet server, built on the shared Java codegen
 * base. The constructor sets the template folder, type mappings and CLI options, and processOpts
 * then registers the servlet and hook files and the Response import mappings. Per-model and
 * per-operation hooks adjust each class's import list. preprocessOpenAPI prunes request body media
 * types before generation, and postProcessSupportingFileData collects imports from every operation
 * for the shared supporting files. The static follow$ref helpers resolve one local components
 * reference at a time.
 */
package org.evdevia.util.openapi.servletds;

import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.servers.Server;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.openapitools.codegen.CliOption;
import org.openapitools.codegen.CodegenModel;
import org.openapitools.codegen.CodegenOperation;
import org.openapitools.codegen.CodegenParameter;
import org.openapitools.codegen.CodegenProperty;
import org.openapitools.codegen.CodegenResponse;
import org.openapitools.codegen.CodegenType;
import org.openapitools.codegen.SupportingFile;
import org.openapitools.codegen.languages.AbstractJavaCodegen;
import org.openapitools.codegen.meta.features.WireFormatFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaServletGenerator extends AbstractJavaCodegen {

	private final static Logger LOGGER = LoggerFactory.getLogger(JavaServletGenerator.class);
	
	/**
	 * Its value at construction is copied into additionalProperties under the same key for the
	 * templates.
	 */
	protected boolean generateApi = true;

	/**
	 * Each follow$ref overload strips one of these prefixes from a $ref, so
	 * "#/components/schemas/Pet" becomes the lookup key "Pet"; any other form of reference raises
	 * IllegalArgumentException.
	 */
	private static final String SCHEMA_PREFIX = "#/components/schemas/";
	private static final String RESPONSE_PREFIX = "#/components/responses/";
	private static final String PARAMETER_PREFIX = "#/components/parameters/";
	private static final String REQUESTBODY_PREFIX = "#/components/requestBodies/";
	
	/**
	 * Excludes XML as a wire format and sets the gson flag for the templates.
	 */
	public JavaServletGenerator() {
        modifyFeatureSet(features -> features.excludeWireFormatFeatures(WireFormatFeature.XML));

		this.templateDir = "java-servlet";
	    
		additionalProperties.put("generateApi", generateApi);
	    
		additionalProperties.put("gson", true);
	    
		// Dropping these mappings stops the ApiModel annotation names from resolving to import
		// paths.
		importMapping.remove("ApiModel");
		importMapping.remove("ApiModelProperty");

		importMapping.put("InputStream", "java.io.InputStream");
		// Schemas of type file become InputStream, which the mapping above lets the import step
		// resolve to java.io.InputStream.
		typeMapping.put("file", "InputStream");

        cliOptions.add(CliOption.newString("servletAnnotations", "additional annotations for the servlet"));
        cliOptions.add(CliOption.newString("referenceModifiers", "additional modifiers for the api references"));
        // includeRequestContextArgument is turned into a real Boolean in processOpts.
        cliOptions.add(CliOption.newBoolean("includeRequestContextArgument", "Controls whether we are gonna pass the RestContext.RequestContext object through to the api functions."));
	}

	@Override
	public void processOpts() {
		// The superclass runs first because the paths below read sourceFolder and apiPackage()
		// after it has applied the options.
		super.processOpts();
		convertPropertyToBooleanAndWriteBack("includeRequestContextArgument");
		
		// With sourceFolder "src/main/java" and apiPackage "org.x.api", this gives
		// src/main/java/org/x/api, and the hook classes go into its hooks subfolder.
		String apiPath = sourceFolder + File.separator + apiPackage().replace('.', File.separatorChar);
		String apiHookPath = apiPath + File.separator + "hooks";
		
		supportingFiles.add(new SupportingFile("servlet.mustache", apiPath, "Servlet.java"));
		
		supportingFiles.add(new SupportingFile("auth_invoker.mustache",
				apiHookPath, "AuthInvoker.java"));
		supportingFiles.add(new SupportingFile("autoclosing.mustache",
				apiHookPath, "AutoClosing.java"));
		supportingFiles.add(new SupportingFile("request_response_binder.mustache",
				apiHookPath, "RequestResponseBinder.java"));

		supportingFiles.add(new SupportingFile("response.mustache",
				apiPath, "Response.java"));
		supportingFiles.add(new SupportingFile("util.mustache", apiPath, "Util.java"));
		supportingFiles.add(new SupportingFile("restcontext.mustache",
				apiPath, "RestContext.java"));
		
		// A mapping the user already supplied wins; otherwise both names point at the generated
		// Response class, with ResponseException as its nested class.
		if (!importMapping.containsKey("Response")) {
			importMapping.put("Response", apiPackage() + ".Response");
		}
		if (!importMapping.containsKey("ResponseException")) {
			importMapping.put("ResponseException", apiPackage() + ".Response.ResponseException");
		}

		// Turning nullable support off fits the removal of the JsonNullable import from model
		// properties below.
		setOpenApiNullable(false);
		setUseOneOfInterfaces(true);
	}

	@Override
	public void postProcessModelProperty(CodegenModel model, CodegenProperty property) {
		// The superclass may add these imports while handling each property, so they are removed
		// again after every property.
		super.postProcessModelProperty(model, property);

		model.imports.remove("ApiModel");
		model.imports.remove("ApiModelProperty");

		model.imports.remove("ToStringSerializer");

		model.imports.remove("JsonSerialize");
		model.imports.remove("JsonDeserialize");

		model.imports.remove("JsonNullable");
	}

	@Override
	public CodegenModel fromModel(String name, Schema model) {
		// Swaps the annotation imports for the serializer and adapter names the generated models
		// need.
		CodegenModel ret = super.fromModel(name, model);

		ret.imports.remove("ApiModel");
		ret.imports.remove("ApiModelProperty");
		
		ret.imports.add("SerializedName");
		ret.imports.add("TypeAdapter");
		ret.imports.add("JsonAdapter");
		ret.imports.add("JsonReader");
		ret.imports.add("JsonWriter");
		ret.imports.add("IOException");
		
		return ret;
	}

	@Override
	public CodegenOperation fromOperation(String path, String httpMethod,
			Operation operation, List<Server> servers) {
		// Every operation gets Response and ResponseException, since the generated API methods
		// refer to them.
		CodegenOperation ret = super.fromOperation(path, httpMethod, operation, servers);

		ret.imports.add("Response");
		ret.imports.add("ResponseException");
		
		return ret;
	}

	/**
	 * Example: url "#/components/responses/NotFound" with RESPONSE_PREFIX returns "NotFound".
	 */
	static String parsePrefix(String url, String prefix) {
		if (!url.startsWith(prefix)) {
			throw new IllegalArgumentException("JSON Reference does not refer to the components object.");
		}
		return url.substring(prefix.length());
	}

	/**
	 * Missing components, a missing map or a missing key all raise a NullPointerException, which
	 * is rethrown as IllegalArgumentException.
	 */
	static <T> T findComponent(OpenAPI doc, Function<Components, Map<String, T>> func, String $ref) {
		try {
			return Objects.requireNonNull(func.apply(doc.getComponents()).get($ref));
		} catch (NullPointerException e) {
			throw new IllegalArgumentException("JSON reference does not point to anything");
		}
	}
	
	/**
	 * Without a $ref the object is returned as it is. Only one level is resolved, so a component
	 * that holds a $ref itself comes back unresolved.
	 */
	private static <T> T _follow$ref(OpenAPI doc, T obj, String $ref, String prefix, Function<Components, Map<String, T>> func) {
		if ($ref == null) {
			return obj;
		}
		return findComponent(doc, func, parsePrefix($ref, prefix));
	}
	
	static Schema<?> follow$ref(Schema<?> obj, OpenAPI doc) {
		return _follow$ref(doc, obj, obj.get$ref(), SCHEMA_PREFIX, cmp -> cmp.getSchemas());
	}
	
	static ApiResponse follow$ref(ApiResponse obj, OpenAPI doc) {
		return _follow$ref(doc, obj, obj.get$ref(), RESPONSE_PREFIX, cmp -> cmp.getResponses());
	}
	
	static Parameter follow$ref(Parameter obj, OpenAPI doc) {
		return _follow$ref(doc, obj, obj.get$ref(), PARAMETER_PREFIX, cmp -> cmp.getParameters());
	}
	
	static RequestBody follow$ref(RequestBody obj, OpenAPI doc) {
		return _follow$ref(doc, obj, obj.get$ref(), REQUESTBODY_PREFIX, cmp -> cmp.getRequestBodies());
	}
	
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> extractApis(Map<String, Object> objs) {
		return (List<Map<String, Object>>) ((Map<String, Object>) objs.get("apiInfo")).get("apis");
	}

	@SuppressWarnings("unchecked")
	private static List<CodegenOperation> extractOperations(Map<String, Object> api) {
		// Reads api["operations"]["operation"], the list of operations for one API.
		return (List<CodegenOperation>) ((Map<String, Object>) api.get("operations")).get("operation");
	}

	@Override
	public Map<String, Object> postProcessSupportingFileData(Map<String, Object> objs) {
		super.postProcessSupportingFileData(objs);

		// Flattens the operations of every API so that imports can be gathered across the whole
		// document.
		List<CodegenOperation> operations = extractApis(objs).stream()
			.flatMap(api -> extractOperations(api).stream())
			.collect(Collectors.toList());
		boolean usesMultipart = false;
		
		HashSet<String> imports = new HashSet<>();
		
		for (CodegenOperation operation : operations) {
			// Becomes true once any operation is multipart and stays true.
			usesMultipart = usesMultipart || operation.isMultipart;
			
			for (CodegenParameter param : operation.allParams) {
				Set<String> paramImports = getSchemaOrParamImports(param);
				for (String s : paramImports) {
					LOGGER.info("Parameter import candidate {}", s);
					// Null names and language primitives such as int are skipped because they need
					// no import statement.
					if (s != null && !languageSpecificPrimitives.contains(s)) {
						imports.add(s);
					}
				}
			}
			for (CodegenResponse response : operation.responses) {
                // Response types are collected in the same way.
                Set<String> responseImports = response.getImports(true, true, getFeatureSet());
				for (String s : responseImports) {
					if (s != null && !languageSpecificPrimitives.contains(s)) {
						imports.add(s);
					}
				}
			}
		}
		// Each name is mapped to its full import and then turned into sorted import entries for
		// the templates.
		objs.put("imports", toImportsObjects(getAllImportsMappings(imports)));
		objs.put("usesMultipart", usesMultipart);
		return objs;
	}

	private Set<String> getSchemaOrParamImports(CodegenParameter param) {
        // Imports are taken from the parameter's schema when it has one, and from the parameter
        // itself otherwise.
        return param.getSchema() != null
            ? param.getSchema().getImports(true, true, getFeatureSet())
            : param.getImports(true, true, getFeatureSet());
	}
	
	@Override
	public void preprocessOpenAPI(OpenAPI openApi) {
		// drop request body media types other than form, json, multipart or binary strings
		for (PathItem pathItem : openApi.getPaths().values()) {
			// readOperations returns only the HTTP methods that are set on this path.
			for (Operation operation : pathItem.readOperations()) {
				RequestBody body = operation.getRequestBody();
				if (body == null) {
					continue;
				}
				// The reference is resolved so that a shared component body is pruned in place,
				// which affects every operation that uses it.
				body = follow$ref(body, openApi);
				Content content = body.getContent();
				if (content == null) {
					continue;
				}
				// An explicit iterator is used so that entries can be removed safely while
				// looping.
				for (Iterator<Map.Entry<String, MediaType>> iter = content.entrySet().iterator(); iter.hasNext(); ) {
					Map.Entry<String, MediaType> entry = iter.next();
					switch (entry.getKey()) {
					case "application/x-www-form-urlencoded":
					case "application/json":
					case "multipart/form-data":
						break;
					default:
						Schema<?> schema = entry.getValue().getSchema();
						// Other media types survive only as raw binary strings, which map to
						// InputStream; one without a schema is dropped too.
						if (schema != null)
							schema = follow$ref(schema, openApi);
						// Example: "text/plain" with type string and format binary is kept, while
						// "text/plain" with type string and no format is removed.
						if (schema == null || !("string".equals(schema.getType()) && "binary".equals(schema.getFormat()))) {
							LOGGER.warn("dropping unsupported non-binary media type {}", entry.getKey());
							iter.remove();
							break;
						}
						break;
					}
				}
			}
		}
	}
	
	@Override
	public CodegenType getTag() {
		// Registers the generator as a server generator.
		return CodegenType.SERVER;
	}

	@Override
	public String getName() {
		// The same name as the template folder set in the constructor.
		return "java-servlet";
	}
	
	public boolean isGenerateApi() {
		return generateApi;
	}

	public void setGenerateApi(boolean generateApi) {
		this.generateApi = generateApi;
	}
	
	/**
	 * Keys are full imports and values are simple names, for example "java.io.InputStream" to
	 * "InputStream". Names with no mapping go through the model import lookup instead.
	 */
	private Map<String, String> getAllImportsMappings(Set<String> allImports) {
		Map<String, String> result = new HashMap<>();
		allImports.forEach(nextImport -> {
			final String mapping = importMapping().get(nextImport);
			if (mapping != null) {
				result.put(mapping, nextImport);
			} else {
                result.putAll(toModelImportMap(nextImport));
			}
		});
		return result;
	}
	
	private Set<Map<String, String>> toImportsObjects(Map<String, String> mappedImports) {
		// The set is ordered by classname, so two entries with the same classname collapse into
		// one.
		Set<Map<String, String>> result = new TreeSet<>((o1, o2) -> {
			String s1 = o1.get("classname");
			String s2 = o2.get("classname");
			return s1.compareTo(s2);
		});
		mappedImports.entrySet().forEach(mapping -> {
			Map<String, String> importMap = new LinkedHashMap<>();
			importMap.put("import", mapping.getKey());
			importMap.put("classname", mapping.getValue());
			result.add(importMap);
		});
		return result;
	}
}
