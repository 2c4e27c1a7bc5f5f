package com.zenvevio;

import com.zenvevio.compat.VersionCompat;
import com.zenvevio.network.CapeNetworking;
import com.zenvevio.network.ServerCapeNetworkHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entrypoint principal compartilhado por cliente e dedicated server.
 *
 * <p>Responsabilidades:
 *
 * <ul>
 *   <li>inicializar logging, plataforma e infraestrutura comum de payloads;
 *   <li>registrar handlers server-side do relay;
 *   <li>falhar de forma contida para qualquer subsistema nao obrigatorio nao derrubar a JVM.
 * </ul>
 *
 * <p>O cliente UI completo continua em {@link AdaptiveCapesMod}.
 */
public final class AdaptiveCapes {
  /** Nome publico do mod em metadata, IDs e mensagens de log. */
  public static final String MOD_ID = "adaptivecapes";

  /** Logger canonicamente compartilhado por client, dedicated server e subsistemas comuns. */
  public static final Logger LOGGER = LoggerFactory.getLogger("ZenveVio Capes");

  /** Mod version given by the loader entry point; null until setModVersion runs. */
  private static volatile String modVersion;

  public static void setModVersion(String version) {
    modVersion = version;
  }

  /** HTTP User-Agent, "ZenveVio-Capes/<version>" or "ZenveVio-Capes/unknown" while unset. */
  public static String userAgent() {
    return "ZenveVio-Capes/" + (modVersion == null || modVersion.isBlank() ? "unknown" : modVersion);
  }

  /**
   * Every step after the environment log sits in its own try/catch, so a failure in payloads or
   * relay only logs a warning and never aborts mod loading on either side.
   */
  public void onInitialize() {
    // Log de ambiente primeiro.
    VersionCompat.logEnvironment(LOGGER);

    // Custom payloads precisam estar disponiveis em ambos os lados recebedores.
    try {
      CapeNetworking.registerPayloadTypes(LOGGER);
    } catch (Throwable throwable) {
      LOGGER.warn("[ZenveVio Capes] Falha ao inicializar payloads. Sync via servidor sera desabilitado.", throwable);
    }

    // Registra o relay quando o networking esta disponivel.
    try {
      // If payload registration above failed, available() is expected to be false and the relay is
      // skipped rather than registered against missing payload types.
      if (CapeNetworking.available()) {
        new ServerCapeNetworkHandler(LOGGER).register();
      }
    } catch (Throwable throwable) {
      LOGGER.warn(
          "[ZenveVio Capes] Falha ao registrar networking do servidor. O mod continuara carregado sem relay interno.",
          throwable);
    }
  }
}
