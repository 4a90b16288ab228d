// Calls the test's server through the generated client and prints what came back.
import { Configuration, PetsApi, Pet, ResponseError } from './client/index';

declare const process: { argv: string[]; exit(code: number): never };

async function main(): Promise<void> {
    const api = new PetsApi(new Configuration({ basePath: process.argv[2], headers: { 'X-Client': 'ts' } }));
    const out: string[] = [];
    const created: Pet = await api.createPet({ name: 'Rex', status: 'sold', tags: ['dog'] });
    out.push('created ' + JSON.stringify(created));
    const pets = await api.listPets(2, 'tag1');
    out.push('listed ' + pets.map(p => p.name).join(','));
    out.push('got ' + (await api.getPet(7)).name);
    try {
        await api.getPet(99);
        out.push('no error');
    } catch (e) {
        if (e instanceof ResponseError) {
            out.push('error ' + e.response.status + ' ' + JSON.stringify(await e.response.json()));
        }
    }
    await api.deletePet(7);
    out.push('deleted');
    out.push('uploaded ' + await api.uploadPhoto(7, new Blob([new Uint8Array(10)])));
    console.log(out.join('\n'));
}

main().catch(e => {
    console.error(e);
    process.exit(1);
});
