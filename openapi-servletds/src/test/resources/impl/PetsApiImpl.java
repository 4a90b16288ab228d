/*
 * Keeps pets in an in-memory map keyed by ids it assigns itself, and supplies the binder and auth
 * hooks as static fields for the servlet test to wire into the generated servlet. The binder
 * counts each bind and each close in static counters that the test compares. The auth hook blocks
 * deletePet when there is no Authorization header. Errors are thrown as ResponseException carrying
 * the Error model.
 */
package org.example.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.example.api.PetsApi;
import org.example.api.Response;
import org.example.api.Response.ResponseException;
import org.example.api.RestContext;
import org.example.api.hooks.AuthInvoker;
import org.example.api.hooks.RequestResponseBinder;
import org.example.model.Error;
import org.example.model.Pet;

/**
 * The test's implementation of the generated API and hooks, compiled with the generated code.
 */
public class PetsApiImpl implements PetsApi {
  public static final AtomicInteger BOUND = new AtomicInteger();
  public static final AtomicInteger CLOSED = new AtomicInteger();

  /**
   * A TreeMap keeps ids ascending, so listPets and its limit return the oldest pets first.
   */
  private final Map<Long, Pet> pets = new TreeMap<>();
  private long nextId = 1;

  /** Counts the binds and closes around each operation. */
  public static final RequestResponseBinder BINDER = (req, resp) -> {
    BOUND.incrementAndGet();
    // The returned method reference is the closing callback; each run of it adds one to CLOSED.
    return CLOSED::incrementAndGet;
  };

  /** Deleting needs an Authorization header. */
  public static final AuthInvoker AUTH = (context, invocation) -> {
    // Only deletePet is guarded, and any header value passes; other operations go straight to the
    // invocation.
    if ("deletePet".equals(context.getOperationId()) && context.getRequest().getHeader("Authorization") == null)
      throw new ResponseException(401, error(401, "login first"));
    return invocation.proceed();
  };

  private static Error error(int code, String message) {
    return new Error().code(code).message(message);
  }

  @Override
  public Response<Pet> createPet(RestContext.RequestContext requestContext, Pet pet) throws ResponseException {
    // Checked before an id is taken, so a refused pet leaves nextId unchanged.
    if (pet.getName() == null || pet.getName().isEmpty())
      throw new ResponseException(400, error(400, "name is required"));
    // Any id sent in the body is overwritten.
    pet.setId(nextId++);
    pets.put(pet.getId(), pet);
    return Response.status(201, pet);
  }

  @Override
  public Response<Void> deletePet(RestContext.RequestContext requestContext, Long petId) throws ResponseException {
    // Removing an absent id does nothing and still answers 204.
    pets.remove(petId);
    return Response.status(204);
  }

  @Override
  public Response<Pet> getPet(RestContext.RequestContext requestContext, Long petId) throws ResponseException {
    final Pet pet = pets.get(petId);
    if (pet == null)
      throw new ResponseException(404, error(404, "no pet " + petId));
    return Response.ok(pet);
  }

  @Override
  public Response<List<Pet>> listPets(RestContext.RequestContext requestContext, Integer limit, String xRequestTag)
      throws ResponseException {
    final List<Pet> ret = new ArrayList<>(pets.values());
    // The limit is capped at the list size: limit 1 with two pets gives the first pet, and limit 5
    // gives both; a missing tag header is echoed as the text null.
    return Response.ok(limit == null ? ret : ret.subList(0, Math.min(limit, ret.size())))
        .header("X-Request-Tag", String.valueOf(xRequestTag))
        .header("X-Operation", requestContext.getOperationId());
  }

  @Override
  public Response<Long> uploadPhoto(RestContext.RequestContext requestContext, Long petId, InputStream body)
      throws ResponseException {
    try {
      return Response.ok((long) body.readAllBytes().length);
    } catch (IOException e) {
      throw new ResponseException(500, error(500, e.getMessage()));
    }
  }
}
