/*
 * interfacelib.c: a replacement, written for this project, for the outside perfect matching
 * library interfacelib.so that Surjections, Linkings, SurjectionsKernel and LinkingsKernel load
 * with System.load. stubs/install.sh builds it and installs it at their paths.
 *
 * It computes a minimum-weight perfect matching. Every graph those classes build is bipartite
 * (the two sides are found by two-colouring it), so the matching is a minimum-cost assignment
 * between the sides with absent edges forbidden, solved by the Hungarian method. The seed is not
 * needed. A graph that is not bipartite or has no perfect matching throws
 * IllegalArgumentException.
 */
#include <jni.h>
#include <limits.h>
#include <stdlib.h>

#define FORBIDDEN (LLONG_MAX / 4)

/*
 * Edge e joins nodes[2e] and nodes[2e+1] and has length len[e]. Fills the matched edges (node
 * pairs and lengths), their count and total length; returns an error text or NULL.
 */
static const char *perfectMatch(jint numNodes, jint numEdges, const jint *nodes, const jint *len,
		jint *numFinal, jint *finalEdges, jint *finalLen, jlong *sum)
{
	int *start = calloc(numNodes + 1, sizeof(int)), *adj = malloc(2 * numEdges * sizeof(int));
	int *side = malloc(numNodes * sizeof(int)), *idx = malloc(numNodes * sizeof(int));
	int *queue = malloc(numNodes * sizeof(int));
	int count[2] = {0, 0}, head, tail, s, v, w, i, j, k;
	long long *cost = NULL, *u = NULL, *pv = NULL, *minv = NULL;
	int *edge = NULL, *p = NULL, *way = NULL;
	char *used = NULL;
	const char *err = NULL;

	/* adjacency lists: the neighbours of v are adj[start[v] .. start[v+1]-1] */
	for (s = 0; s < 2 * numEdges; s++)
		start[nodes[s] + 1]++;
	for (v = 0; v < numNodes; v++) {
		start[v + 1] += start[v];
		idx[v] = start[v];
		side[v] = -1;
	}
	for (s = 0; s < 2 * numEdges; s++)
		adj[idx[nodes[s]]++] = nodes[s ^ 1];

	/* two-colouring, one breadth-first search per component; idx[v] is v's place on its side */
	for (v = 0; v < numNodes && !err; v++) {
		if (side[v] >= 0)
			continue;
		side[v] = 0;
		idx[v] = count[0]++;
		queue[0] = v;
		for (head = 0, tail = 1; head < tail && !err; head++) {
			w = queue[head];
			for (s = start[w]; s < start[w + 1]; s++) {
				if (side[adj[s]] < 0) {
					side[adj[s]] = 1 - side[w];
					idx[adj[s]] = count[side[adj[s]]]++;
					queue[tail++] = adj[s];
				} else if (side[adj[s]] == side[w]) {
					err = "the graph is not bipartite";
				}
			}
		}
	}
	if (!err && count[0] != count[1])
		err = "the graph has no perfect matching";
	k = count[0];

	if (!err) {
		/* cost[i*k+j]: the shortest edge between left node i and right node j, or FORBIDDEN */
		cost = malloc((size_t) k * k * sizeof(long long));
		edge = malloc((size_t) k * k * sizeof(int));
		for (i = 0; i < k * k; i++)
			cost[i] = FORBIDDEN;
		for (s = 0; s < numEdges; s++) {
			v = nodes[2 * s];
			w = nodes[2 * s + 1];
			i = (side[v] == 0) ? idx[v] * k + idx[w] : idx[w] * k + idx[v];
			if (len[s] < cost[i]) {
				cost[i] = len[s];
				edge[i] = s;
			}
		}

		/*
		 * Hungarian method with potentials u (rows) and pv (columns), 1-based; p[j] is the row
		 * assigned to column j. Each row is added along a shortest augmenting path.
		 */
		u = calloc(k + 1, sizeof(long long));
		pv = calloc(k + 1, sizeof(long long));
		minv = malloc((k + 1) * sizeof(long long));
		p = calloc(k + 1, sizeof(int));
		way = calloc(k + 1, sizeof(int));
		used = malloc(k + 1);
		for (i = 1; i <= k && !err; i++) {
			int j0 = 0, j1 = 0;
			p[0] = i;
			for (j = 0; j <= k; j++) {
				minv[j] = LLONG_MAX / 2;
				used[j] = 0;
			}
			do {
				int i0 = p[j0];
				long long delta = LLONG_MAX / 2;
				used[j0] = 1;
				for (j = 1; j <= k; j++) {
					if (used[j])
						continue;
					long long cur = cost[(i0 - 1) * k + j - 1] - u[i0] - pv[j];
					if (cur < minv[j]) {
						minv[j] = cur;
						way[j] = j0;
					}
					if (minv[j] < delta) {
						delta = minv[j];
						j1 = j;
					}
				}
				if (delta >= FORBIDDEN / 2) {
					err = "the graph has no perfect matching";
					break;
				}
				for (j = 0; j <= k; j++) {
					if (used[j]) {
						u[p[j]] += delta;
						pv[j] -= delta;
					} else {
						minv[j] -= delta;
					}
				}
				j0 = j1;
			} while (p[j0] != 0);
			while (!err && j0) {
				j1 = way[j0];
				p[j0] = p[j1];
				j0 = j1;
			}
		}
	}

	if (!err) {
		*sum = 0;
		for (j = 1; j <= k; j++) {
			s = edge[(p[j] - 1) * k + j - 1];
			finalEdges[2 * (j - 1)] = nodes[2 * s];
			finalEdges[2 * (j - 1) + 1] = nodes[2 * s + 1];
			finalLen[j - 1] = len[s];
			*sum += len[s];
		}
		*numFinal = k;
	}
	free(start); free(adj); free(side); free(idx); free(queue);
	free(cost); free(edge); free(u); free(pv); free(minv); free(p); free(way); free(used);
	return err;
}

/* Hands the Java arrays to perfectMatch; returns the total length of the matching. */
static jlong call(JNIEnv *env, jint numNodes, jint numEdges, jintArray edgesNodes,
		jintArray edgesLength, jintArray numFinalEdges, jintArray finalEdges,
		jintArray finalEdgesLength)
{
	jint *nodes = (*env)->GetIntArrayElements(env, edgesNodes, NULL);
	jint *len = (*env)->GetIntArrayElements(env, edgesLength, NULL);
	jint *fe = (*env)->GetIntArrayElements(env, finalEdges, NULL);
	jint *fl = (*env)->GetIntArrayElements(env, finalEdgesLength, NULL);
	jint numFinal = 0;
	jlong sum = -1;
	const char *err = perfectMatch(numNodes, numEdges, nodes, len, &numFinal, fe, fl, &sum);

	(*env)->ReleaseIntArrayElements(env, edgesNodes, nodes, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, edgesLength, len, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, finalEdges, fe, 0);
	(*env)->ReleaseIntArrayElements(env, finalEdgesLength, fl, 0);
	if (err) {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), err);
		return -1;
	}
	(*env)->SetIntArrayRegion(env, numFinalEdges, 0, 1, &numFinal);
	return sum;
}

/* The exported function of each calling class (package_Class), handing its arguments to call. */
#define PERFECT_MATCH(cls) \
JNIEXPORT jlong JNICALL Java_weka_rl_core_##cls##_interfacePerfectMatchNativeCall(JNIEnv *env, \
		jobject self, jint numNodes, jint numEdges, jintArray edgesNodes, jintArray edgesLength, \
		jlong seed, jintArray numFinalEdges, jintArray finalEdges, jintArray finalEdgesLength) \
{ \
	return call(env, numNodes, numEdges, edgesNodes, edgesLength, numFinalEdges, finalEdges, \
			finalEdgesLength); \
}

PERFECT_MATCH(distance_Surjections)
PERFECT_MATCH(distance_Linkings)
PERFECT_MATCH(kernel_set_SurjectionsKernel)
PERFECT_MATCH(kernel_set_LinkingsKernel)
