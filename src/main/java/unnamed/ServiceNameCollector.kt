/*
 * Builds a set of system service names. It starts with whatever the service manager lists. When
 * that gives fewer than 30 names, it adds names probed from the static String fields on Context,
 * and then a fixed list. Every source adds into one ArraySet, so a name found by more than one
 * source is kept once. Failures while listing or probing are swallowed, so the caller gets a
 * partial set instead of an exception.
 */
package unnamed

import android.content.Context
import android.util.ArraySet

import java.lang.reflect.Modifier

object ServiceNameCollector {

    /**
     * Builds a new set on each call. Nothing is cached, so every call queries the service manager
     * again.
     */
    fun collectServiceNames(): ArraySet<String> {
        val services = ArraySet<String>()
        // If the listing throws, runCatching leaves the set empty, and that sends the method into
        // the fallback below.
        runCatching { services.addAll(LogUtils.getServiceManager().listServices()) } // listServices may give null

        LogUtils.log("ServiceManagerCompat", "listServices size: ${services.size}")
        // Fewer than 30 names counts as an incomplete listing. At 30 or more, the listing is used
        // as is and neither fallback runs.
        if (services.size < 30) {
            LogUtils.log("ServiceManagerCompat", "listServices too little...")
            // One runCatching wraps the whole loop. The first field that throws ends probing, and
            // names added before it stay in the set.
            runCatching {
                // These fields include the ...SERVICE constants that name system services, such as
                // ACTIVITY_SERVICE.
                Context::class.java.declaredFields.forEach { field ->
                    if (Modifier.isStatic(field.modifiers) && field.type == String::class.java) {
                        // Access is forced because some constants are not public. Reading with
                        // field[null] works because only static fields get this far.
                        field.isAccessible = true
                        val serviceName = field[null]
                        LogUtils.log("ServiceManagerCompat", "getService: $serviceName")
                        val serviceManager = LogUtils.getServiceManager()
                        // A name is kept only if the service manager returns a binder for it, so
                        // constants with no registered service are left out.
                        if (serviceManager.getService(serviceName as String) != null) services.add(serviceName)
                    }
                }
            }
            // Fall back to a built-in list of known system service names.
            "android.security.identity\nsuspend_control\nstatusbar\nsystem_update\nandroid.service.gatekeeper.IGateKeeperService\nstatsmanager\nwifiscanner\ndataloader_manager\nresources\ntransparency\nmedia.resource_observer\nwifinl80211\nemergency_affordance\ntranslation\nmedia.audio_policy\nfile_integrity\nvibrator_manager\nsmartspace\nappwidget\nmemtrack.proxy\nusagestats\nvpn_management\nbatterystats\nactivity\nuri_grants\npersistent_data_block\nclipboard\nmusic_recognition\napp_integrity\ndnsresolver\noem_lock\ninputflinger\ndevicestoragemonitor\npermissionmgr\ndevice_config\ntelecom\nethernet\nappops\nbackup\napp_binding\ntestharness\nscheduling_policy\nmedia.audio_flinger\nandroid.hardware.identity.IIdentityCredentialStore/default\ndbinfo\ndreams\nwebviewupdate\nsoundtrigger\nhardware_properties\ncarrier_config\ncontent_suggestions\nsec_key_att_app_id_provider\ntexttospeech\nandroid.hardware.power.IPower/default\naccount\nrestrictions\ndrm.drmManager\nlights\nlocale\nlogcat\noverlay\nnetd_listener\nexternal_vibrator_service\nprocstats\ndevice_policy\nnearby\nactivity_task\nlegacy_permission\npeople\npinner\ngraphicsstats\nmedia_communication\nqchook\nandroid.hardware.camera.provider.ICameraProvider/internal/0\nandroid.security.apc\nsearch\nserial\nmedia.aaudio\nlooper_stats\nconsumer_ir\nuimode\nmedia.camera\napp_hibernation\npackage\nrecovery\nwindow\napp_prediction\ncrossprofileapps\ntethering\ncloudsearch\nnetwork_score\nnetwork_stack\niphonesubinfo\nbluetooth_manager\ndevice_state\ncacheinfo\npermission\nandroid.os.UpdateEngineStableService\nandroid.security.metrics\nandroid.system.suspend.ISystemSuspend/default\necontroller\nandroid.security.maintenance\nmedia.player\nmedia_metrics\nmedia_resource_monitor\nsensorservice\nSurfaceFlingerAIDL\nattention\nshortcut\nresolver\nlocation_time_zone_manager\nbattery\nandroid.security.authorization\nandroid.hardware.drm.IDrmFactory/clearkey\nupdatelock\nrollback\nandroid.hardware.vibrator.IVibrator/default\nincidentcompanion\nmedia.extractor\naccessibility\nreboot_readiness\npackage_native\ngfxinfo\nandroid.hardware.input.processor.IInputProcessor/default\nlock_settings\nadb\ngpu\nnfc\nrcs\nuce\nusb\nauth\nface\nfont\ngame\nimms\nions\nisms\nisub\nmdns\nmidi\nnetd\nrole\ntare\nuser\nvold\nwifi\nattestation_verification\nmedia.metrics\nandroid.hardware.contexthub.IContextHub/default\nandroid.hardware.rebootescrow.IRebootEscrow/default\nblob_store\nincident\nalarm\naudio\ninput\nipsec\nmount\nphone\npower\nprint\nslice\nstats\ntrust\ndiskstats\nnetwork_watchlist\nandroid.security.compat\nsecure_element\nmedia_router\nprocessinfo\nbiometric\nsuspend_control_internal\neuicc_card_controller\nthermalservice\ndevice_identifiers\ncontexthub\nconnmetrics\ntelephony_ims\nSurfaceFlinger\nwallpaper_effects_generation\ntime_zone_detector\notadexopt\nbatteryproperties\npowerstats\ndynamic_system\nandroid.system.keystore2.IKeystoreService/default\ninstalld\nmedia_session\nnotification\nDockObserver\nsensor_privacy\ndeviceidle\npermission_checker\nmanager\nstatsbootstrap\nstoraged_pri\nstoragestats\nvirtualdevice\nmeminfo\ncontent\ninput_method\njobscheduler\ncontent_capture\ncpuinfo\nspeech_recognition\ntextservices\nincremental\ncompaniondevice\nmedia_projection\nandroid.hardware.wifi.supplicant.ISupplicant/default\nsdk_sandbox\ntime_detector\ncolor_display\nplatform_compat\nvoiceinteraction\napp_search\nsimphonebook\nbugreport\nnetstats\nwifip2p\nwifirtt\nwifiaware\nandroid.os.UpdateEngineService\nstatscompanion\nsettings\nautofill\nambient_context\npac_proxy\nwallpaper\nandroid.security.legacykeystore\nsystem_server_dumper\nsafety_center\nruntime\nmedia.resource_manager\nperformance_hint\nandroid.frameworks.stats.IStats/default\nlauncherapps\nservicediscovery\ndisplay\nnetwork_time_update_service\nstoraged\nsystem_config\nsoundtrigger_middleware\nsearch_ui\nandroid.hardware.drm.IDrmFactory/widevine\ncountry_detector\nplatform_compat_native\nnetpolicy\ntextclassification\nlocation\nandroid.hardware.usb.IUsb/default\nconnectivity\ndropbox\ntracing.proxy\ndomain_verification\nmedia.camera.proxy\nnetwork_management\nbinder_calls_stats\ntelephony.registry\nvcn_management".split(
                "\n"
            ).forEach { serviceName ->
                services.add(serviceName)
            }
        }

        // At this point the set holds either the listing alone, or the listing plus both
        // fallbacks. The fixed list is added without any check, so it can contain names that have
        // no service on this device.
        return services
    }
}
