// Stand-in for the registry host's DEK registry class, written from how this project calls it.
package io.confluent.dekregistry.web.rest.resources;

import io.confluent.dekregistry.client.rest.entities.CreateDekRequest;
import io.confluent.dekregistry.client.rest.entities.CreateKekRequest;
import io.confluent.dekregistry.client.rest.entities.Dek;
import io.confluent.dekregistry.client.rest.entities.Kek;
import io.confluent.dekregistry.client.rest.entities.UpdateKekRequest;
import io.confluent.dekregistry.storage.AbstractDekRegistry;
import io.confluent.dekregistry.storage.DataEncryptionKey;
import io.confluent.dekregistry.storage.KeyEncryptionKey;
import io.confluent.kafka.schemaregistry.encryption.tink.DekFormat;
import io.confluent.rest.exceptions.RestNotFoundException;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.List;

/** The routes of the DEK registry: KEKs, and the versions of the DEKs of subjects under them. */
@Path("/dek-registry/v1/keks")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class DekRegistryResource {

  private final AbstractDekRegistry registry;

  public DekRegistryResource(AbstractDekRegistry registry) {
    this.registry = registry;
  }

  public static Kek kek(KeyEncryptionKey k) {
    return new Kek(k.getName(), k.getKmsType(), k.getKmsKeyId(), k.getKmsProps(), k.getDoc(),
        k.isShared(), k.getTimestamp(), k.isDeleted());
  }

  public static Dek dek(DataEncryptionKey d) {
    if (d == null) {
      throw new RestNotFoundException("Data encryption key not found", 40472);
    }
    // The answer never carries plain key material, because this stub holds none; the registry host
    // can return the decrypted key of a DEK under a shared KEK.
    return new Dek(d.getKekName(), d.getSubject(), d.getVersion(), d.getAlgorithm(),
        d.getEncryptedKeyMaterial(), d.getTimestamp(), d.isDeleted());
  }

  @GET
  public List<String> listKeks(@QueryParam("deleted") boolean deleted) {
    return registry.getKekNames(null, deleted);
  }

  /**
   * Writes go straight to the local registry here, whereas the registry host's resource forwards
   * them to the leader when this node is not the leader.
   */
  @POST
  public Kek createKek(CreateKekRequest r) {
    return kek(registry.createKek(r.getName(), r.getKmsType(), r.getKmsKeyId(), r.getKmsProps(),
        r.getDoc(), r.isShared(), r.isDeleted()));
  }

  @GET
  @Path("{name}")
  public Kek getKek(@PathParam("name") String name, @QueryParam("deleted") boolean deleted) {
    KeyEncryptionKey kek = registry.getKek(name, deleted);
    if (kek == null) {
      throw new RestNotFoundException("Key encryption key '" + name + "' not found", 40470);
    }
    return kek(kek);
  }

  @PUT
  @Path("{name}")
  public Kek updateKek(@PathParam("name") String name, UpdateKekRequest r) {
    return kek(registry.updateKek(name, r.getKmsProps(), r.getDoc(), r.getShared()));
  }

  @DELETE
  @Path("{name}")
  public void deleteKek(@PathParam("name") String name,
      @QueryParam("permanent") boolean permanent) {
    registry.deleteKek(name, permanent);
  }

  @POST
  @Path("{name}/undelete")
  public void undeleteKek(@PathParam("name") String name) {
    registry.undeleteKek(name);
  }

  @GET
  @Path("{name}/deks")
  public List<String> listDeks(@PathParam("name") String name,
      @QueryParam("deleted") boolean deleted) {
    return registry.getDekSubjects(name, deleted);
  }

  @POST
  @Path("{name}/deks")
  public Dek createDek(@PathParam("name") String name, CreateDekRequest r) {
    return dek(registry.createDek(name, r.getSubject(), r.getVersion(), r.getAlgorithm(),
        r.getEncryptedKeyMaterial(), r.isDeleted()));
  }

  @GET
  @Path("{name}/deks/{subject}")
  public Dek getDek(@PathParam("name") String name, @PathParam("subject") String subject,
      @QueryParam("algorithm") DekFormat algorithm, @QueryParam("deleted") boolean deleted) {
    return dek(registry.getDek(name, subject, -1, algorithm, deleted));
  }

  @DELETE
  @Path("{name}/deks/{subject}")
  public void deleteDek(@PathParam("name") String name, @PathParam("subject") String subject,
      @QueryParam("algorithm") DekFormat algorithm, @QueryParam("permanent") boolean permanent) {
    registry.deleteDek(name, subject, algorithm, permanent);
  }

  @GET
  @Path("{name}/deks/{subject}/versions")
  public List<Integer> listDekVersions(@PathParam("name") String name,
      @PathParam("subject") String subject, @QueryParam("algorithm") DekFormat algorithm,
      @QueryParam("deleted") boolean deleted) {
    return registry.getDekVersions(name, subject, algorithm, deleted);
  }

  @GET
  @Path("{name}/deks/{subject}/versions/{version}")
  public Dek getDekVersion(@PathParam("name") String name, @PathParam("subject") String subject,
      @PathParam("version") int version, @QueryParam("algorithm") DekFormat algorithm,
      @QueryParam("deleted") boolean deleted) {
    return dek(registry.getDek(name, subject, version, algorithm, deleted));
  }

  @DELETE
  @Path("{name}/deks/{subject}/versions/{version}")
  public void deleteDekVersion(@PathParam("name") String name,
      @PathParam("subject") String subject, @PathParam("version") int version,
      @QueryParam("algorithm") DekFormat algorithm, @QueryParam("permanent") boolean permanent) {
    registry.deleteDekVersion(name, subject, version, algorithm, permanent);
  }
}
