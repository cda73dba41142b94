/*
 * A test harness that installs units of the bundle's unnative touchpoint type through the p2
 * engine. A single provisioning agent on a temporary folder is created lazily and shared by all
 * callers. Profile and unit ids draw on one counter, so each call gets a fresh name. A test builds
 * a unit from an instruction string, adding an artifact key from artifact() when it needs one, and
 * passes that repository's URI to install.
 */
package com.ralvelor.s32ds.ext.rcp.internal.p2.engine.spi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Installs units of the touchpoint's type through the p2 engine, in a provisioning agent on a
 * temporary folder.
 */
public class Engine {

	/**
	 * Created once by agent(). Every profile, engine and repository used by the tests lives in it.
	 */
	private static IProvisioningAgent agent;

	/**
	 * Shared by profile() and unit(): a profile() followed by a unit() gives profile1 and unit2,
	 * so no names repeat within a run.
	 */
	private static int count;

	/** The artifact repository that {@link #artifact} made last. */
	public static URI repository;

	public static synchronized IProvisioningAgent agent() throws Exception {
		if (agent == null) {
			// Takes the provider service from the OSGi context of the bundle holding this class,
			// so the tests must run inside an OSGi framework.
			BundleContext context = FrameworkUtil.getBundle(Engine.class).getBundleContext();
			IProvisioningAgentProvider provider = context.getService(context.getServiceReference(IProvisioningAgentProvider.class));
			agent = provider.createAgent(Files.createTempDirectory("agent").toUri());
		}
		return agent;
	}

	public static IProfile profile() throws Exception {
		// Registers a new, empty profile whose id is unique thanks to count.
		return agent().getService(IProfileRegistry.class).addProfile("profile" + ++count);
	}

	/** The profile as the registry holds it after an install. */
	public static IProfile stored(IProfile profile) throws Exception {
		// Re-reads the profile from the registry, which holds the unit properties that the actions
		// set during the install.
		return agent().getService(IProfileRegistry.class).getProfile(profile.getProfileId());
	}

	public static IInstallableUnit unit(String instructions, IArtifactKey artifact) {
		InstallableUnitDescription unit = new InstallableUnitDescription();
		unit.setId("unit" + ++count);
		unit.setVersion(Version.create("1.0.0"));
		// This type id and version select the unnative touchpoint, so the engine hands the
		// instructions to its actions.
		unit.setTouchpointType(MetadataFactory.createTouchpointType("com.ralvelor.s32ds.ext.rcp.p2.unnative", Version.create("1.0.0")));
		// Only the install phase gets instructions, written as a list of actions that each end in
		// ";".
		unit.addTouchpointData(MetadataFactory.createTouchpointData(Map.of("install", instructions)));
		if (artifact != null) {
			unit.setArtifacts(new IArtifactKey[] { artifact });
		}
		return MetadataFactory.createInstallableUnit(unit);
	}

	public static IStatus install(String instructions) throws Exception {
		return install(profile(), unit(instructions, null));
	}

	/** Installs the unit, its artifact taken from the repositories given. */
	public static IStatus install(IProfile profile, IInstallableUnit unit, URI... artifactRepositories) throws Exception {
		IEngine engine = agent().getService(IEngine.class);
		ProvisioningContext context = new ProvisioningContext(agent());
		// No metadata repositories are used: the plan holds just the unit added below.
		context.setMetadataRepositories();
		// When no URIs are given, no artifact repositories are consulted. A unit with an artifact
		// needs the URI that artifact() stored.
		context.setArtifactRepositories(artifactRepositories);
		// The plan starts from the profile's current state. Adding the unit makes the plan install
		// it, and perform runs the phases and returns the engine's status.
		IProvisioningPlan plan = engine.createPlan(profile, context);
		plan.addInstallableUnit(unit);
		return engine.perform(plan, new NullProgressMonitor());
	}

	/** Makes an artifact repository that holds the file as the artifact binary, id, 1.0.0. */
	public static IArtifactKey artifact(String id, File file) throws Exception {
		// Overwrites the shared field, so a test must read it before it calls artifact again.
		repository = Files.createTempDirectory("repo").toUri();
		IArtifactRepository repo = agent().getService(IArtifactRepositoryManager.class).createRepository(repository, "test", IArtifactRepositoryManager.TYPE_SIMPLE_REPOSITORY, null);
		IArtifactKey key = repo.createArtifactKey("binary", id, Version.create("1.0.0"));
		// try-with-resources closes the descriptor's stream before the key is returned.
		try (OutputStream out = repo.getOutputStream(repo.createArtifactDescriptor(key))) {
			Files.copy(file.toPath(), out);
		}
		return key;
	}

	/** A zip of names and contents; a name ending in "/" is a folder. */
	public static File zip(String... namesAndContents) throws Exception {
		File zip = File.createTempFile("test", ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// Reads the arguments in pairs: a name at an even index and its content at the next.
			// Callers must pass an even count. A folder entry gets empty content.
			for (int i = 0; i < namesAndContents.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndContents[i]));
				out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return zip;
	}
}
